/*
 * Looks up code-generation template fragments and error messages by integer id in one resource
 * manager that is created on first use. The constants are the ids, with 0 through 39 naming
 * template fragments and 40 and 41 naming error texts. getString passes each id straight through
 * the shared manager that getIC returns.
 */
package com.syrorio.des.impl.ejbcodegen;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EJBCGResources
{
	/**
	 * Each value is passed unchanged as the lookup key, so changing a number changes which
	 * resource entry a caller receives.
	 */
	public static final int SESSION_OBJ_BASE_CLASS_NAME = 0;
	public static final int SESSION_HOME_BASE_CLASS_NAME = 1;
	public static final int ENTITY_OBJ_BASE_CLASS_NAME = 2;
	public static final int ENTITY_HOME_BASE_CLASS_NAME = 3;
	public static final int REMOTE_METHOD_VAR_DECL = 4;
	public static final int REMOTE_METHOD_SETUP = 5;
	public static final int REMOTE_METHOD_CLEANUP = 6;
	public static final int REMOTE_METHOD_CATCH_ONE = 7;
	public static final int REMOTE_METHOD_THROW_ONE = 8;
	public static final int REMOTE_METHOD_CATCHALL = 9;
	public static final int ENTITY_HOME_GET_FOREIGN_BEAN = 10;
	public static final int ENTITY_HOME_CATCHALL = 11;
	public static final int SESSION_DECLARATIONS = 12;
	public static final int SESSION_OBJ_CONSTRUCTOR_SIG = 13;
	public static final int SESSION_OBJ_CONSTRUCTOR_SUPER = 14;
	public static final int SESSION_OBJ_CONSTRUCTOR_BODY = 15;
	public static final int ENTITY_OBJ_CONSTRUCTOR_SIG = 16;
	public static final int ENTITY_OBJ_CONSTRUCTOR_BODY = 17;
	public static final int ENTITY_OBJ_CHECK_MODIFIED_SIG = 18;
	public static final int ENTITY_OBJ_CHECK_MODIFIED_BODY = 19;
	public static final int ENTITY_OBJ_BMP_SET_MODIFIED = 20;
	public static final int ENTITY_HOME_POPULATE_SIG = 21;
	public static final int ENTITY_HOME_DEPOPULATE_SIG = 22;
	public static final int ENTITY_HOME_DEPOPULATE_PREAMBLE = 23;
	public static final int ENTITY_HOME_DEPOPULATE_POSTAMBLE = 24;
	public static final int ENTITY_HOME_EXTRACTPK_SIG = 25;
	public static final int ENTITY_HOME_CONSTRUCTPK_SIG = 26;
	public static final int ENTITY_HOME_DEPOPULATEPK_SIG = 27;
	public static final int ENTITY_HOME_DEPOPULATEPK_PREAMBLE = 28;
	public static final int ENTITY_HOME_COMPARE_PRIMITIVE = 29;
	public static final int ENTITY_HOME_COMPARE_OBJECT = 30;
    public static final int ENTITY_HOME_CREATE_ROW = 31;
	public static final int HOME_CREATE_EXPORT = 32;
	public static final int HOME_CREATE_BMP_EXPORT = 33;
    public static final int HOME_REMOVE_BY_PKEY_SIG = 34;
    public static final int HOME_REMOVE_BY_HANDLE_SIG = 35;
    public static final int HOME_REMOVE_BY_HANDLE_INNARDS = 36;
    public static final int HOME_REMOVE_BY_PKEY_INNARDS = 37;
    public static final int OBJECT_REMOVE_SIGNATURE = 38;
	public static final int OBJECT_REMOVE_INNARDS = 39;

	/**
	 * Error message ids follow the template ids in the same numbering.
	 */
	public static final int ERR_BAD_ISOLATION_LEVEL = 40;
	public static final int ERR_BAD_TRANSACTION_ATTRIB = 41;

    /**
     * Shared by all callers and null until the first getIC call.
     */
    private static com.syrorio.rt.util.AgoRsrcMgr m_IC;

    /**
     * Synchronized so that concurrent first calls create only one manager; every later call
     * returns that same instance.
     */
    public static synchronized AgoRsrcMgr getIC()
    {
        if (m_IC == null)
        {
			m_IC = new com.syrorio.rt.util.AgoRsrcMgr("com/syrorio/des/impl/ejbcodegen/", "EJBCGResources%1.123");
        }

        return m_IC;
    }

    /**
     * Calls getIC on every lookup, so callers never need to initialise the manager first.
     */
    public static String getString(int id)
    {
		return getIC().getString(id);
    }
}
