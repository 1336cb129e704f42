/*
 * Gives each deployer usage text, status message, error and warning a fixed integer id, and looks
 * up its text through one resource manager that is created on first use. Callers pass one of the
 * constants to getString. getString goes through getIC, so the same manager instance serves every
 * lookup once it exists. The ids run from 0 to 85 with no gaps or repeats, and each one is a key
 * into that manager, not a count or a flag.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EJBDeployerRSrc {
	/**
	 * Each value is passed unchanged to the manager's getString. Renumbering a constant, or giving
	 * two constants the same value, therefore makes callers receive the text stored under the
	 * other id. New ids should take the next free number, 86, so existing lookups keep working.
	 */
	public static final int STR_USAGE = 0;
	public static final int EJB_DEPLOYER_DESCRIPTION = 1;
	public static final int STR_DEPLOYED = 2; 
	public static final int STR_REMOTE = 3;                                          
	public static final int STR_REMOTE_TYPE = 4;                                         
	public static final int STR_HOME_TYPE = 5;
	public static final int ERR_ARGS = 6;
	public static final int ERR_DB_NOT_FOUND = 7;
	public static final int ERR_EJB_MISSING_ARG = 8;
	public static final int ERR_JAR_FILE_NOT_FOUND = 9;
	public static final int ERR_JAR_EXISTS = 10;
	public static final int ERR_NO_EJBS = 11;
	public static final int ERR_DEPLOYMENT_DESCRIPTOR_NOT_FOUND = 12;
	public static final int ERR_OPTIONS_FILE_NOT_FOUND = 13;
	public static final int ERR_DEPLOYPLAN_INVALID = 14;
	public static final int WARN_NO_DEPLOYPLAN_RESOURCE_REFS_IN_JAR = 15;
	public static final int WARN_NO_DEPLOYPLAN_ENVIRON_ENTRIES_IN_JAR = 16;
	public static final int WARN_NO_DEPLOYPLAN_EJB_REFS_IN_JAR = 17;
	public static final int ERR_RESOURCE_REF_NOT_FOUND_IN_DEPLOYPLAN = 18;
	public static final int ERR_ENVIRON_ENTRY_NOT_FOUND_IN_DEPLOYPLAN = 19;
	public static final int ERR_EJB_REF_NOT_FOUND_IN_DEPLOYPLAN = 20;
	public static final int ERR_JAR_HAS_NO_EJB_FIELDS = 21; 
	public static final int ERR_EJB_FIELD_INVALID_IN_JAR = 22;
	public static final int ERR_DEPLOYPLAN_MISSING_EJB_FIELD = 23;
	public static final int ERR_DEPLOYPLAN_BAD_NUM_EJB_FIELDS = 24;
	public static final int ERR_OPTIONS_FILE_FORMAT = 25;
	public static final int ERR_NO_EJBJAR_ELEMENT = 26;
	public static final int ERR_NO_SOURCE_JAR = 27;
	public static final int ERR_NO_EJBINFO_IN_JAR = 28;
	public static final int ERR_NO_EJBDESIGNINFO_IN_JAR = 29;
	public static final int ERR_NO_EJBRUNTIMEINFO_IN_JAR = 30;
	public static final int ERR_NO_DEPLOY_TIME_IN_JAR = 31;
	public static final int ERR_NO_EJBBEANS_IN_JAR = 32;
	public static final int ERR_NO_ROLES_IN_JAR = 33;
	public static final int ERR_DEPLOYPLAN_ROLES_ARE_EMPTY = 34;
	public static final int ERR_JAR_ROLES_ARE_EMPTY = 35;
	public static final int ERR_DEPLOYPLAN_MISSING_ROLE = 36;
	public static final int ERR_NO_DEPLOYPLAN_BEANS = 37;
	public static final int ERR_DEPLOYPLAN_BEAN_NOT_IN_JAR = 38;
	public static final int ERR_REMOTE_JAR_SAVE_JAR_NOT_ACTIVE = 39;
	public static final int ERR_NO_PKG_SPECIFIED = 40;
	public static final int ERROR_NO_TABLE_SPECIFIED = 41;
	public static final int WARN_ROLE_MAPPING_WITH_NO_NAME = 42;
	public static final int WARN_ROLE_NOT_FOUND_IN_JAR = 43;
	public static final int WARN_FIELD_COMP_NOT_FOUND = 44;
	public static final int WARN_FIELD_NOT_FOUND = 45;
	public static final int WARN_NO_FIELD_NAME_IN_OPTIONS = 46;
	public static final int WARN_NO_FIELDS_FOR_BEAN = 47;
	public static final int WARN_INCOMPLETE_FINDER_METHOD_IN_OPTIONS = 48;
	public static final int WARN_NO_FINDER_METHODS_IN_JAR = 49;
	public static final int WARN_NO_FINDER_METHOD = 50;
	public static final int WARN_FINDER_METHOD_WITH_NO_NAME = 51;
	public static final int WARN_NO_RESOURCE_REFS_IN_JAR = 52;
	public static final int WARN_RESOURCE_REF_NOT_FOUND_IN_JAR = 53;
	public static final int WARN_RESOURCE_REF_WITH_NO_NAME = 54;
	public static final int STR_JARDESIGNER_TITLE = 55;
	public static final int STR_OVERWRITE_STUBS_JAR = 56;
	public static final int COMPILING_AND_MAKING_STUBS = 57;
	public static final int BUILDING_IMPL_CLASSES = 58;
	public static final int ERROR_WHILE_SAVING = 59;
	public static final int SAVE_SUCCESSFUL = 60;
	public static final int SAVE_AND_ACTIVATE_SUCCESSFUL = 61;
	public static final int STR_JAR_ERRORS_GENERATED = 62;
	public static final int STR_SAVE_FAILED = 63;
	public static final int ERROR_PARSING_FINDER = 64;
	public static final int ERROR_PK_FIELD_DOES_NOT_EXIST = 65;
	public static final int ERROR_PK_FIELD_NOT_IN_BEAN = 66;
	public static final int ERROR_PK_FIELD_UNMAPPED = 67;
	/**
	 * From here on, STR_QDEPLOY_USAGE (75) starts a separate group with its own usage, description
	 * and argument-error entries. Code that relies on the first group, from STR_USAGE 0 onward, is
	 * not affected by additions here.
	 */
	public static final int ERROR_PK_MISSING_FROM_JAR = 68;
	public static final int ERROR_PK_FIELD_NOT_MARKED_IN_DEPLOYPLAN = 69;
	public static final int ERROR_FINDER_NOT_IN_DEPLOYPLAN = 70;
	public static final int ERROR_FOREIGN_BEAN_UNMAPPED = 71;
	public static final int ERROR_FOREIGN_BEAN_NOT_FOUND = 72;
	public static final int ERROR_BEAN_NOT_FOUND = 73;
	public static final int ERROR_INVALID_INTERFACE = 74;
	public static final int STR_QDEPLOY_USAGE = 75;
	public static final int EJB_QDEPLOYER_DESCRIPTION = 76;
	public static final int ERR_QDEPLOY_ARGS = 77;
	public static final int ERR_FILE_DIR_NOT_FOUND = 78;
	public static final int ERR_EJB_NOT_DEPLOYED = 79;
	public static final int ERR_QDEPLOY_NOTHING_TO_DO = 80;
	public static final int ERR_NO_EJB_JAR_REF = 81 ;
	public static final int ERR_EJB_NO_REMOTE_JAR_ARG = 82 ;
	public static final int ERR_NO_SOURCES = 83 ; 
	public static final int ERR_QDEPLOY_PLAN_MODIFIED = 84 ; 
	public static final int ERR_QDEPLOY_JSD_MODIFIED = 85 ; 	
		
	/**
	 * Shared by every caller of this class. It stays null until the first getIC call, and nothing
	 * in this class ever resets it, so the manager lives for as long as the class stays loaded.
	 */
	private static AgoRsrcMgr m_IC;

	/**
	 * The method is synchronized on the class so that two threads calling it together cannot both
	 * see null and each build a manager. Without the lock, one of the two instances would be
	 * replaced right after it was handed out.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			// The first argument is this class's package written as a slash path. The second is a
			// name string passed to AgoRsrcMgr exactly as written. Both are literals, so moving or
			// renaming the package means updating them by hand.
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/ejbintrospect/", "EJBDeployerRSrc%1.123");
		} /*endif*/
		return m_IC;
	} /*endfcn getIC*/
	
	/**
	 * For example, getString(ERR_NO_EJBS) passes 11 to the manager and returns whatever text it
	 * holds under id 11. If that is the first lookup of the run, the call also creates the manager
	 * before reading it.
	 */
	public static String getString(int id) { return getIC().getString(id); }
} //endcls EJBDeployerRSrc
