/*
 * Maps fixed integer ids to localized deployer messages through one lazily created resource
 * manager. Callers pass an id either to getString for a plain message or to getIC().buildMessage
 * to fill in arguments. Deploy code uses these ids when it raises AgoDeploymentException, for
 * example CONTENT_TYPE_UNKNOWN or UNKNOWN_DEPLOYMENT_OBJECT_TYPE.
 */
package com.syrorio.srvtools.deploy;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Resources class for the Deployment API. This class
 * contains a collection of integer constants that are intended to
 * be static keys to java.lang.String messages contained in an associated
 * properties file.
 */
public class DeployResources {

    /** the method must be implemented by the subclass. */

    public static final int MUST_IMPLEMENT_METHOD = 0;
    /** no status implemented for this message type. */

    public static final int NO_STATUS_AVAILABLE = 1;

    /**
     * The ids run from 0 to 32 with no gaps, and each one selects a message in the associated
     * properties bundle.
     */
    public static final int DEPLOY_TARGET_UNKNOWN = 2;

    public static final int UNDEPLOY_OBJECT_UNKNOWN = 3;

    public static final int UNDEPLOY_OBJECT_INVALID = 4;

    public static final int UNDEPLOY_OBJECT_TYPE_INVALID = 5;

    public static final int ERROR_NULL_DEPLOYMENT_TARGET = 6;

    public static final int ERROR_NULL_UNDEPLOYMENT_TARGET = 7;

    public static final int ERROR_NULL_DEPLOYMENT_ARCHIVE = 8;

    public static final int ERROR_UNZIPPING_ARCHIVE = 9;

    public static final int ERROR_CREATING_SHORTENED_MAPPING_FILE  = 10;

    public static final int UNDEPLOYMENT_NAME_UNSPECIFIED = 11;

    public static final int DEPLOYER_NOT_INITIALIZED = 12;

    public static final int MISUSING_UNDEPLOYER = 13;

    public static final int MISUSING_DEPLOYER = 14;

    public static final int UNABLE_RESOLVE_EJB_LOCAL_REF = 15;

    public static final int UNABLE_RESOLVE_EJB_REF = 16;

    public static final int UNABLE_RESOLVE_ALL_EJB_LOCAL_REFS = 17;

    public static final int UNABLE_RESOLVE_ALL_EJB_REFS = 18;

    public static final int AMBIGUOUS_EJB_LINK = 19;

    public static final int INCORRECT_FILE_OBJECT = 20;

    public static final int ERROR_SEARCHING_EJBCLIENT_CP = 21;

    public static final int MISSING_INTERFACES_IN_EJB_REF = 22;

    public static final int ERROR_COMPILING_STUBS = 23;

    public static final int RES_ENV_REF_MISMATCH = 24;

    public static final int EJBNAME_REQUIRED_INSTANTIATING_EJB_REF = 25;

    public static final int JNDINAME_REQUIRED_INSTANTIATING_EJB_REF = 26;

    public static final int CONTENT_TYPE_UNKNOWN = 27;

    public static final int UNKNOWN_DEPLOYMENT_OBJECT_TYPE = 28;

    public static final int ERROR_PARSING_XML_FILE = 29;

    public static final int ERROR_PARSING_XML = 30;

    public static final int SOURCE_FILE_DOES_NOT_EXIST = 31;

    public static final int ERROR_OBJECT_ALREADY_EXIST = 32;

    /**
     * Stays null until the first call to getIC.
     */
    private static AgoRsrcMgr m_IC = null;

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * managers.
     */
    public static synchronized AgoRsrcMgr getIC() {
        if (m_IC == null) {
            m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/", "DeployResources%1.123");
        }

        return m_IC;
    }

    /**
     * @see com.syrorio.rt.util.AgoRsrcMgr#getString(int)
     */

    public static String getString(int id) {
        // Goes through getIC, so the first message lookup also creates the shared manager.
        return getIC().getString(id);
    }
}
