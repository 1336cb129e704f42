package com.syrorio.srvtools.deploy.war;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Static class containing keys for resources used by the WAR deployer.
 */
public class WARResources
{
    /** <p>
     * Usage message for the WAR Deployer command line
	 */
    public static final int STR_WAR_DEPLOY_USAGE        			= 0;
    
    /** <p>
     * War deployer description
     */
    public static final int WAR_DEPLOYER_DESCRIPTION	        	= 1;
    
    /** <p>
     * Error message for failed argument parsing
     */
    public static final int ERR_WAR_DEPLOY_ARGS                     = 2;
    
    /** <p>
     * Unable to find database msg.
     */
    public static final int ERR_DB_NOT_FOUND                      	= 3;

    /** <p>
     * War already deployed to this database
     */
    public static final int ERR_WAR_EXISTS							= 4;

    /** <p>
     * WAR file not found
     */
    public static final int ERR_WAR_FILE_NOT_FOUND              	= 5;
    
    /** <p>
     * Unable to find deployment descriptor.
     */
    public static final int ERR_DEPLOYMENT_DESCRIPTOR_NOT_FOUND     = 6;

    /** <p>
     * Options file not found message
     */
    public static final int ERR_OPTIONS_FILE_NOT_FOUND              = 7;

    /** <p>
     * Error message for an improperly formatted options file
     */
    public static final int ERR_OPTIONS_FILE_FORMAT               	= 8;

    /** <p>
     * Error message for Element warJar not found in jar.
     */
    public static final int ERR_NO_WARJAR_NODE_IN_JAR              	= 9;
    
    /** <p>
     * Error message for War file name not found in jar.
     */
    public static final int ERR_NO_WAR_FILE_NAME_IN_JAR             = 10;
    
    /** <p>
     * Error message for roles not found in jar.
     */
    public static final int ERR_NO_ROLES_IN_JAR                     = 11;
    
    /** <p>
     * Warning message for role mapped with no name specified.
     */
    public static final int WARN_ROLE_MAPPING_WITH_NO_NAME     		= 12;
    
    /** <p>
     * Warning message for role not found in jar.
     */
    public static final int WARN_ROLE_NOT_FOUND_IN_JAR           	= 13;
    
    /** <p>
     * Warning message for resource refs not found in jar.
     */
    public static final int WARN_NO_RESOURCE_REFS_IN_JAR        	= 14;
    
    /** <p>
     * Warning message for resource ref not found in jar.
     */
    public static final int WARN_RESOURCE_REF_NOT_FOUND_IN_JAR   	= 15;
    
    /** <p>
     * Warning message for resource ref mapped with no name specified.
     */
    public static final int WARN_RESOURCE_REF_WITH_NO_NAME			= 16;
    
    /** <p>
     * Save successful msg
     */
    public static final int SAVE_SUCCESSFUL 		            	= 17;

    /** <p>
     * Extracting WAR msg
     */
    public static final int STR_EXTRACTING_WAR 		 				= 18;
    
    /** <p>
     * Compiling JSP's msg
     */
    public static final int STR_COMPILING_JSPS        			  	= 19;
    
    /** <p>
     * Compiling Java files msg
     */
    public static final int STR_COMPILING_JAVA_FILES        		= 20;
    
    /** <p>
     * Uploading files to server msg
     */
    public static final int STR_UPLOADING_SERVER_FILES        		= 21;
    
    /** <p>
     * Removing files from server msg
     */
    public static final int STR_REMOVING_SERVER_FILES				= 22;
    
    /** <p>
     * Uploading WEB-INF/lib jars to server msg
     */
    public static final int STR_UPLOADING_WEB_INF_LIB_JARS      	= 23;
    
    /** <p>
     * Removing WEB-INF/lib jars from server msg
     */
    public static final int STR_REMOVING_WEB_INF_LIB_JARS			= 24;
    
    /** <p>
     * Uploading deployed object msg
     */
    public static final int STR_UPLOADING_DEPLOYED_OBJ      		= 25;
    
    /** <p>
     * Reading deployment descriptor msg
     */
    public static final int STR_READING_DESCRIPTOR        		  	= 26;
    
    /** <p>
     * Prepare to compile msg
     */
    public static final int STR_COMPILE_SETUP        		 		= 27;
    
    /** <p>
     * Compiling JSP file msg
     */
    public static final int STR_COMPILING_JSP_FILE        		  	= 28;
    
    /** <p>
     * File argument msg
     */
    public static final int STR_FILE_ARG	        		  		= 29;
    
    /** <p>
     * Task Complete msg
     */
    public static final int STR_TASK_COMPLETE	            	  	= 30;
    
    /** <p>
     * Deployment completed msg
     */
    public static final int STR_DEPLOYMENT_COMPLETED        		= 31;
    
    /** <p>
     * Deployed msg
     */
    public static final int STR_DEPLOYED		        		  	= 32;
    
    /** <p>
     * Value not found in deployment plan.
     */
    public static final int ERROR_VALUE_NOT_FOUND					= 33;
    
    /** <p>
     * An -I switch must be used.
     */
    public static final int ERROR_USE_I_SWITCH				  		= 34;
    
    /** <p>
     * Unable to find a valid descriptor.
     */
    public static final int VALID_DD_NOT_FOUND				  		= 35;
    
    /** <p>
     * Deployment descriptor has an incorrect root node.
     */
    public static final int INCORRECT_DD_ROOT_NODE			  		= 36;
    
    /** <p>
     * Compilation of generated Java files failed, with report.
     */
    public static final int JAVA_COMPILATION_FAILED_REPORT		  	= 37;
    
    /** <p>
     * Compilation of generated Java files failed.
     */
    public static final int JAVA_COMPILATION_FAILED				  	= 38;
    
    /** <p>
     * Cannot generate JSP compilation error servlet.
     */
    public static final int ERROR_SERVLET_COMPILATION_FAILED      	= 39;

    /** <p>
     * JSP file does not exist.
     */
    public static final int JSP_FILE_DOESNOT_EXIST	  		      	= 40;

    /** <p>
     * Unable to update "uses jars" list
     */
    public static final int UNABLE_UPDATE_USESJARS_LIST		      	= 41;

    /** <p>
     * Invalid URLs list in the JSP.
     */
    public static final int URLS_LIST_INVALID				      	= 42;

    /** <p>
     * No URLs specified for the JSP.
     */
    public static final int NO_URLS_DEPLOY_TO				      	= 43;

    /** <p>
     * No servlet class specified for the JSP.
     */
    public static final int NO_SERVLETCLASS_JSPFILE			      	= 44;

    /** <p>
     * The deployment plan is missing or invalid.
     */
    public static final int INVALID_OR_MISSING_DP					= 45;

    /** <p>
     * The root cause of the invalid plan.
     */
    public static final int INVALID_DP						      	= 46;


	/**
	 * The int constants above are message keys passed to this manager. Changing a value changes
	 * which message every lookup returns, so values must stay unique and stable. The manager is
	 * created on first use.
	 */
	private static AgoRsrcMgr m_IC = null;
	
	static public synchronized AgoRsrcMgr getIC()
	{
		if(m_IC == null)
		{ 
			// Resource path and bundle name are passed exactly as written.
			m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/war/", "WARResources%1.123");
		}

		return m_IC;
	}
	
	/**
	 * Get a string associated with the given key.
	 * 
	 * @param key
	 *            the key identifying the resource messages
	 * @return the message associated with the key
	 */
	static public String getString(int key)
	{
		// Shortcut for getIC().getString(key), which creates the manager if needed.
		return getIC().getString(key);
	}
}
