/*
 * Holds the integer message keys for EJB container errors and one lazily built resource manager
 * that turns a key into message text. Callers pass one of the constants to getString, which
 * reaches the manager through getIC. The manager is created on first use from a fixed base path
 * and resource name, and that one instance is then shared by every caller.
 */
package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EJB2Rsrc
{
	/**
	 * The keys run from 0 to 57 with no gaps and no repeats, so each constant names exactly one
	 * message entry in the resource manager.
	 */
	public static final int	ERR_LOADING_CLASS 									= 0;
	public static final int ERR_ILLEGAL_OP_IN_CONTEXT 							= 1;
	public static final int ERR_USER_TRANS_NOT_ALLOWED 							= 2;
	public static final int ERR_USER_TRANS_NOT_DEFINED 							= 3;
	public static final int ERR_BMT_NO_ROLLBACKONLY								= 4;
    public static final int ERR_INITIALIZING_REMOTE_HOME_CLASS					= 5;
    public static final int ERR_INITIALIZING_LOCAL_HOME_CLASS					= 6;
	public static final int ERR_BEAN_ALREADY_EXISTS								= 7;
	public static final int ERR_INSTANTIATING_BEAN_CLASS						= 8;
	/**
	 * This key has no ERR_ prefix but is looked up the same way as the others.
	 */
	public static final int TRANSACTION_MANAGER_FAILURE							= 9;
	public static final int ERR_FAILED_GLOBAL_TRANS_SETROLLBACK 				= 10;
	public static final int ERR_FAILED_GLOBAL_TRANS_ROLLBACK					= 11;
	public static final int ERR_TX_NOT_ALLOWED									= 12;
	public static final int ERR_BROKEN_NON_REENTRANT							= 13;
	public static final int ERR_NO_ENTITY_OBJECT_EXISTS							= 14;
	public static final int ERR_ACCESS_DENIED									= 15;
	public static final int ERR_NO_PRINCIPAL									= 16;
	public static final int ERR_ACCESS_RIGHTS_VIOLATION						    = 17;
	public static final int ERR_NO_SESSION_EXISTS								= 18;
	public static final int ERR_NOPK_FOR_SB										= 19;
	public static final int ERR_BEAN_UNCOMMITTED                                = 20;
	public static final int ERR_BEAN_IN_TRANSACTION                             = 21;

	public static final int ERR_NO_SESSION_OBJECT_EXISTS						= 22;
	public static final int ERR_INTERNAL_ERROR                                  = 23;
	public static final int ERR_BAD_PARAM										= 24;
	public static final int ERR_MISSING_EJBNAME                                 = 25;
	public static final int ERR_SINGLE_PRINCIPAL  								= 26;

	public static final int ERR_POOL_EXHAUSTED									= 27;
	public static final int ERR_LINK_TABLE_NOT_EMPTY							= 28;
	public static final int ERR_NOT_PAIRED                                      = 29;
	public static final int ERR_ASSERTED_ID_UNTRUSTED_CLIENT                    = 30;
	public static final int ERR_COLLECTION_MODIFIED								= 31;
	public static final int ERR_MISSING_MANYMANY                                = 32;
	public static final int ERR_MISSING_METADATA                                = 33;
	public static final int ERR_OBJECT_NOT_FOUND		 						= 34;
	public static final int ERR_TOO_MANY 										= 35;
	public static final int ERR_CHANGE_PK 										= 36;
	public static final int ERR_NO_CMR				                 			= 37;
	public static final int ERR_NULL_COLLECTION									= 38;
	public static final int ERR_DIFFERENT_RELATIONSHIP							= 39;
	public static final int ERR_UNKNOWN_HOME									= 40;
	public static final int ERR_BAD_TYPE										= 41;
	public static final int ERR_BAD_BEAN_STATE									= 42;
    public static final int ERR_NOT_PART_OF_SET									= 43;
    public static final int ERR_REMOVED											= 44;
	public static final int ERR_CONCURRENCY 									= 45;
	public static final int ERR_CMP_SET_DISALLOWED								= 46;
	public static final int ERR_BAD_RESOURCE_REF                                = 47;
	public static final int ERR_MSG_DESTINATION_NAME                            = 48;
	public static final int ERR_JMS_CONNECTION_FACTORY_NAME                     = 49;
	public static final int ERR_CONNECTION_FACTORY                              = 50;
	public static final int	ERR_DESTINATION_TYPE_MISMATCH                       = 51;
	public static final int ERR_SYSTEM_EXCEPTION_1                              = 52;
	public static final int ERR_SYSTEM_EXCEPTION                                = 53;
	public static final int ERR_HANDLE_SYSTEM_EXCEPTIONS                        = 54;
	public static final int ERR_ADAPTER_ALREADY_EXISTS                          = 55;
	public static final int ERR_JNDI_ALREADY_EXISTS                             = 56;
	public static final int ERR_BLOB_TOO_LONG                                   = 57;

	/**
	 * Null until the first getIC call and assigned only inside that synchronized method, so it is
	 * never replaced once set.
	 */
	private static AgoRsrcMgr m_IC = null;
	/**
	 * Synchronized on the class so the null check and the assignment happen together; two threads
	 * that both arrive on first use cannot each build a manager, and every call returns the same
	 * instance.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
	  	if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/srv/ejb2/base/", "EJB2Rsrc%1.123");

		return m_IC;
    }

    /**
     * Not synchronized itself, but it always goes through getIC, so the manager exists before the
     * lookup; the text returned for a key depends entirely on AgoRsrcMgr.getString.
     */
    public static String getString(int key)
    {
    	return getIC().getString(key);
    }
}
