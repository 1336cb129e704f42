/*
 * Holds the integer message keys that the EJB validators, such as the session-bean checks, pass
 * with each error or warning they report. It also keeps one shared resource manager that turns a
 * key into its message text. getString goes through getIC, so the manager is built on the first
 * lookup and reused after that.
 */
package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Internationalization resource manager for the Validator.
 */
public class ValidatorRsrc {

	public static final int VALIDATE_EJB_DESCRIPTION = 1;

	public static final int MISSING_ERR = 2;

	public static final int NO_RELATION_WARN = 3;

	public static final int METHOD_NOT_FOUND_WARN = 5;

	public static final int NEED_PKG_ERR = 6;

	/**
	 * BAD_TIMEOUT_WARN takes 4 although it comes after 5; keys are matched by value, not by
	 * position, so the order here does not matter but each value must stay unique.
	 */
	public static final int BAD_TIMEOUT_WARN = 4;

	public static final int NO_BEAN_INTERFACE_WARN = 7;

	public static final int NO_RELATION_ERR = 8;

	/**
	 * PUBLIC_CMP_ERR takes 53, filling the gap between CLASS_NOT_FOUND_ERR (52) and
	 * SERIALIZABLE_ERR (54).
	 */
	public static final int PUBLIC_CMP_ERR = 53;

	public static final int MISSING_FILE_ERR = 9;

	public static final int NO_ARG_CONSTRUCTOR_ERR = 10;

	public static final int NEED_LINK_TABLE_ERR = 11;

	public static final int NO_LINK_TABLE_WARN = 12;

	public static final int MATCH_METHOD_ERR = 13;

	public static final int THROW_CLAUSE_ERR = 14;

	public static final int IS_STATIC_ERR = 15;

	public static final int IS_FINAL_ERR = 16;

	public static final int IS_ABSTRACT_ERR = 17;

	public static final int IS_TRANSIENT_ERR = 18;

	public static final int NOT_ABSTRACT_ERR = 19;

	public static final int NOT_PUBLIC_ERR = 20;

	public static final int RETURN_PKTYPE_ERR = 21;

	public static final int PKCLASS_WARN = 22;

	public static final int NO_PK_AUTOINC_WARN = 23;

	public static final int PK_NEEDS_AUTOINC_ERR = 24;

	public static final int BAD_RETURN_ERR = 25;

	public static final int FIND_BY_PK_ERR = 26;

	public static final int MULTI_PK_ERR = 27;

	public static final int EJB_QL_ERR = 28;

	public static final int EXTENDS_ERR = 29;

	public static final int IMPLEMENTS_ERR = 30;

	public static final int FINALIZE_ERR = 31;

	public static final int ONLY_ONE_ERR = 32;

	public static final int BAD_ARG_ERR = 33;

	public static final int MISSING_METHOD_ERR = 34;

	public static final int NEED_METHOD_ERR = 35;

	public static final int NOT_RETURN_NULL_ERR = 36;

	public static final int DUPLICATE_FIELDS_ERR = 37;

	public static final int LOWER_FIRST_ERR = 38;

	public static final int NOT_RETURN_LOCAL_ERR = 39;

	public static final int NOT_RETURN_REMOTE_ERR = 40;

	public static final int EJB_BUSINESS_METHODNAME_ERR = 41;

	public static final int NEED_ONE_ERR = 42;

	public static final int UNKNOWN_BEAN_ERR = 43;

	public static final int UNKNOWN_CMR_ERR = 44;

	public static final int BAD_CIPHER_SUITE_ERR = 45;

	public static final int BAD_ROLE_NAME_ERR = 46;

	public static final int NO_ROLEMAPPING_ERR = 47;

	public static final int DIRECTION_ERR = 48;

	public static final int DUPLICATE_COLUMN_ERR = 49;

	public static final int CASCADE_DELETE_ERR = 50;

	public static final int METHOD_CANT_SET_ERR = 51;

	public static final int CLASS_NOT_FOUND_ERR = 52;

	public static final int SERIALIZABLE_ERR = 54;

	public static final int MISSING_PK_CLASS_ERR = 55;

	public static final int PRIMKEY_FIELD_ERR = 56;

	public static final int PK_TYPE_ERR = 57;

	public static final int NO_EJB_REF_ERR = 58;

	public static final int EJB_REF_WARN = 59;

	public static final int NO_ENV_REF_ERR = 60;

	public static final int ENV_REF_WARN = 61;

	public static final int NO_RES_REF_ERR = 62;

	public static final int RES_REF_WARN = 63;

	public static final int NO_RES_ENV_REF_ERR = 64;

	public static final int RES_ENV_REF_WARN = 65;

	public static final int NO_ROLE_REF_ERR = 66;

	public static final int ROLE_REF_WARN = 67;

	public static final int FINDER_EX_ERR = 68;

	public static final int CREATE_EX_ERR = 69;

	public static final int REMOTE_EX_ERR = 70;

	public static final int NO_REMOTE_EX_ERR = 71;

	public static final int NO_APP_EX_ERR = 72;

	public static final int CAUGHT_EX_ERR = 73;

	/**
	 * With this key, the values 0 through 73 are each used exactly once, so a new key would take
	 * 74.
	 */
	public static final int VALIDATE_EJB_USAGE = 0;

	/**
	 * Stays null until the first getIC call and is only assigned inside that synchronized method.
	 */
	private static AgoRsrcMgr m_IC;

	/**
	 * Synchronized so that two threads making the first call cannot build two managers; every
	 * later call returns the same instance.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/ejb/validator/", "ValidatorRsrc%1.123");
		}

		return m_IC;
	}

	/**
	 * Not synchronized itself, but each lookup briefly takes the class lock through getIC.
	 */
	public static String getString(int key) {
		return getIC().getString(key);
	}
}
