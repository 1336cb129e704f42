package com.syrorio.srvtools.deploy.rar;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Holds message IDs for AgoRsrcMgr, numbered 0 to 26 without gaps, along with the lazily created
 * manager they are looked up in. Each ID must keep pointing at the same entry in
 * RARResources.properties, or callers print the wrong text.
 */
public class RARResources {

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_DEPLOY_USAGE = 0;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int ERR_RAR_DEPLOY_ARGS = 1;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_DEPLOYER_DESCRIPTION = 2;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int OVERWRITE_NOT_ALLOWED = 3;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int DP_FILE_NOT_FOUND = 4;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int ERROR_RAR_FILE_DOES_NOT_EXIST = 5;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_ERROR_UNZIP = 6;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_ERROR_PARSING_DD = 7;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_ERROR_PARSING_DP = 8;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_ERROR_READING_JARS = 9;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_POOL_NAME_NOT_SPECIFIED = 10;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_POOL_USER_NOT_SPECIFIED = 11;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_POOL_PASSWORD_NOT_SPECIFIED = 12;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_POOL_XA_NOT_SPECIFIED = 13;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_WHITE_SPACE_IN_NAME = 14;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_NO_JARS_IN_RAR = 15;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int NO_TX_SUPPORT = 16;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int NO_PROP_NAME = 17;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int JAR_DEPLOY_FAILURE = 18;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int UNDEPLOY_MODE_MISMATCH = 19;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int UNDEPLOY_UNKNOWN_TARGET = 20;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int UNDEPLOY_UNKNOWN_DEPLOYED_OBJECT = 21;
    
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int UNDEPLOY_ILLEGAL_DEPLOYED_OBJECT = 22;

    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int UNDEPLOY_NO_METADATA = 23;
   
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_DEPLOYMENT_FAILED = 24;
   
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_DEPLOYMENT_FAILED_ROOT_CAUSE = 25;
   
    /**
     * See <code>RARResources.properties</code>.
     */
    public static final int RAR_DEPLOYMENT_SUCCESSSFUL = 26;
   
	/**
	 * Created on the first getIC call and reused afterward, so every caller shares one instance.
	 */
	private static AgoRsrcMgr m_IC;

	/**
	 * @return the <code>AgoRsrcMgr</code> for this class.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if(m_IC == null)
		{
			// The first argument is this class's package directory, where the resource bundle is
			// looked up.
			m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/rar/",
			    "RARResources%1.123");
		}

		return m_IC;
	}

	/**
	 * Build a String with the message text for this <code>AgoRsrcMgr</code>.
	 * @param M this message's resource ID.
	 * @return a String with this message's text.
     * @see AgoRsrcMgr#getString(int)
	 */
	public static String getString(int M)
	{
		// Goes through getIC, so it works even if getIC has not been called yet.
		return getIC().getString(M);
	}
   
}
