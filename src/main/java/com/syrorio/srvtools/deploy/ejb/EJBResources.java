/*
 * Maps fixed integer message ids to text through a single resource manager that is created on
 * first use. Callers pass an id either to getString or to the manager returned by getIC.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EJBResources 
{
	/**
	 * The ids run from 0 to 32 with no gaps or repeats; a new message should take the next free
	 * number.
	 */
	public static final int STR_EJB_DEPLOY_USAGE = 0;
	public static final int EJB_DEPLOYER_DESCRIPTION = 1;
	public static final int ERR_EJB_DEPLOY_ARGS = 2;
	public static final int COMPLETE_MSG = 3;
    public static final int ERR_EJB_FILE_NOT_FOUND = 4;
	public static final int STR_UPLOADING_SERVER_FILES = 5;
	public static final int STR_REMOVING_SERVER_FILES = 6;
	public static final int VALIDATION_FAIL_ERR = 7;
	
	//error and warnings
	public static final int NULL_ERR = 8;
	/**
	 * The error ids from here to the end keep the same sequence, so they share one numbering space
	 * with the usage and status ids above.
	 */
	public static final int BAD_DP_ERR = 9;
	public static final int BAD_SQL_ERR = 10;
	public static final int EJB_LINK_ERR = 11;
    public static final int COMPILE_ERR = 12;
	public static final int NO_CALL_ERR = 13;
	public static final int CANT_COPY_CLIENT_JAR_ERR = 14;
	public static final int NO_CLIENT_JAR_ERR = 15;
    public static final int NO_DD_ERR = 16;
	public static final int BAD_SOURCE_DIR_ERR = 17;
	public static final int NO_EJB_JAR_ERR = 18;
	public static final int NO_QUERY_ERR = 19;
	public static final int METHOD_MISMATCH_ERR = 20;
    public static final int UNKNOWN_EJB_ERR = 21;
	public static final int MISSING_ERR = 22;
    public static final int MISSING_ERR_DP = 23;
	public static final int MISSING_ERR_DD = 24;
	public static final int DUPLICATE_COLUMN_ERR = 25;
	public static final int BAD_TYPE_ERR = 26;
	public static final int SYSTEM_ERR = 27;
	public static final int NO_CASCADE_DELETE_ERR = 28;
    
	// CMP Classes
	public static final int BAD_METHOD_ERR=29;
	public static final int OBJECT_PKCLASS_ERR=30;
	public static final int FIND_BY_PK_ERR=31;
	public static final int CMP_BMP_CONFLICT_ERR=32;
        
	/**
	 * Stays null until the first getIC call, then holds that one shared instance.
	 */
	private static AgoRsrcMgr m_IC;
	
	/*
	 * The application's global resous manager.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		// The method is synchronized, so concurrent first calls still create only one manager.
		if (m_IC == null)
		{
			/* Ask the basic specific resource manager for the text.
			 */
			m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/ejb/",
								  "EJBResources%1.123");
		}
		// Later calls return the cached instance without building it again.
		return m_IC;
	}

	/**
	 * Delegation method. 
	 * The basic resource manager method is exposed for convenience.
	 */
	 public static String getString(int id)
	 {
		 // Going through getIC means this works even if nothing has called getIC yet.
		 return getIC().getString(id);
	 }		
}
