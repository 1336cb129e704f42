/*
 * Looks up localized EAR deployment messages by the integer ids declared here. getIC creates a
 * single shared AgoRsrcMgr on first use and returns that same instance afterwards. getString
 * delegates to it, and EARUndeployer and EARModuleDeployer use these ids for usage text,
 * descriptions and error messages.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EARResources
{
	/**
	 * Each id is the key passed to the resource manager, so these values must stay in step with
	 * the messages that the manager loads.
	 */
	public static final int USAGE                        = 0;
	public static final int EAR_DEPLOYER_DESCRIPTION     = 1;
	public static final int ERR_SERVER_MISSING           = 2;
	public static final int ERR_DATABASE_MISSING         = 3;
	public static final int ERR_EAR_FILE_MISSING         = 4;
	public static final int ERR_EAR_FILE_DOES_NOT_EXIST  = 5;
	public static final int ERR_DP_NOT_FOUND			 = 6;
	public static final int DD_NOT_FOUND				 = 7;
	public static final int MODULE_TYPE_MISMATCH         = 8;
	public static final int DP_UNABLE_TO_PROCESS         = 9;
	public static final int DP_UNKNOWN_TYPE              = 10;
	public static final int DP_UNKNOWN_ARCHIVE_NAME		 = 11;
	public static final int DP_UNABLE_TO_FIND_ARCHIVE	 = 12;
	public static final int DP_UNABLE_TO_FIND_ALT_DD	 = 13;
	public static final int DD_UNABLE_TO_PROCESS		 = 14;
	public static final int DD_UNABLE_TO_FIND_ALT_DD	 = 15;
	public static final int MODULE_DEPLOYER_DD_MISSING	 = 16;
	public static final int DD_UNKNOWN_TYPE				 = 17;
	public static final int DD_UNABLE_TO_FIND_ARCHIVE	 = 18;
	public static final int CP_FILE_DOESNT_EXIST		 = 19;
	public static final int ERROR_EAR_ALREADY_DEPLOYED   = 20;
	public static final int ERROR_READING_JARS			 = 21;
	public static final int JAR_DEPLOY_FAILURE			 = 22;
	public static final int UNDEPLOY_MODE_MISMATCH 		 = 23;
	public static final int NO_MODULES					 = 24;
	public static final int USAGE_UNDEPLOY				 = 25;
	public static final int EAR_UNDEPLOYER_DESCRIPTION	 = 26;
	
		

	/**
	 * Created lazily. Every access goes through the synchronized getIC, so concurrent first
	 * callers still get one instance.
	 */
	private static AgoRsrcMgr m_IC = null;

	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
		{
			m_IC = new AgoRsrcMgr( "com/syrorio/srvtools/deploy/ear/", "EARResources%1.123" );
		}
		return m_IC;
	}

	/**
	 * Calls getIC, so callers need no setup before the first lookup.
	 */
	public static String getString(int id) 
	{
		return getIC().getString(id);
	}
}
