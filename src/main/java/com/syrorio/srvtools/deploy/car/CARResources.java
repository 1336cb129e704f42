/*
 * Maps CAR deployment messages to integer ids and resolves them through one lazily created
 * resource manager. Callers pass these ids either to getString or straight to the manager returned
 * by getIC, as the deployer does when building usage errors and its description.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.rt.util.AgoRsrcMgr;

public class CARResources {

    /**
     * Ids run contiguously from 0 to 35 and are passed unchanged to the resource manager's lookup,
     * so changing a value changes which message a caller gets back.
     */
    public static final int STR_USAGE = 0;
    public static final int STR_UPLOADING_CAR = 1;
    public static final int ERR_WRONG_NUMBER_OF_ARGS = 2;
    public static final int STR_CAR_UPLOAD_SUCCESS = 3;
    public static final int ERR_UNABLE_TO_OVERWRITE_JAR = 4;
    public static final int ERR_JAR_NOT_FOUND = 5;
    public static final int ERR_NO_MAIN_CLASS = 6;
    public static final int WRN_UNABLE_TO_FIND_PLAN = 7;
    public static final int WRN_UNMATCHED_JNDI_NAME = 8;
    public static final int ERR_NO_JNDI_URL = 9;
    public static final int WRN_UNMATCHED_ENV_VALUE = 10;
    public static final int WRN_UNABLE_TO_FIND_DD = 11;
    public static final int WRN_UNABLE_TO_FIND_ALTERNATE_DD = 12;
    public static final int ERR_INVALID_ALTERNATE_LOCATION = 13;
    public static final int STR_DEPLOYCAR_USAGE = 14;
    public static final int DEPLOY_CAR_DESCRIPTION = 15;
    public static final int DEPLOY_CAR_APPLICATION_CLIENT_NOT_FOUND = 16;
    public static final int DEPLOY_CAR_JAR_OPTIONS_NOT_FOUND = 17;
    public static final int DEPLOY_CAR_JAR_NOT_FOUND = 18;
    public static final int ERR_UNABLE_TO_CONTACT_SERVER = 19;
    public static final int ERR_DB_NOT_FOUND = 20;
    public static final int WRN_NO_MDTYPE_CAR_JAR_OPTS = 21;
    public static final int STR_FILE_ARG = 22;
    public static final int DD_NOT_FOUND = 23;
    public static final int DD_ROOT_NODE_INCORRECT = 24;
    public static final int COMPILATION_FAILED = 25;
    public static final int INVALID_OR_MISSING_DP = 26;
    public static final int ERROR_WRITING_TO_COMPILECACHE = 27;
    public static final int ENV_ENTRY_NOT_FOUND_IN_DD = 28;
    public static final int NO_LINK_FOR_EJB_REF = 29;
    public static final int NO_NAME_FOR_EJB_REF = 30;
    public static final int NO_RES_REF_NAME = 31;
    public static final int NO_RES_ENV_REF_NAME = 32;
    public static final int MISSING_MANIFEST = 33;
    public static final int INVALID_MAINFEST = 34;
    public static final int NO_MAINCLASS_IN_MANIFEST = 35;
    private static AgoRsrcMgr m_IC;

    /**
     * Synchronized so that concurrent first calls create only one manager; every later call
     * returns the same cached instance.
     */
    public static synchronized AgoRsrcMgr getIC() {
        if (m_IC == null)
            m_IC = new AgoRsrcMgr("com/syrorio/srvtools/deploy/car/", "CARResources%1.123");
        return m_IC;
    }

    /**
     * Forces the manager to exist, then looks the id up; an id outside the constants above is left
     * to the manager to handle.
     */
    public static String getString(int id) {
        return getIC().getString(id);
    }
}
