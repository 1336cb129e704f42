/*
 * Holds the string keys that name elements and attributes in the deployment plan XML, plus two
 * integer bean-type codes. Classes that implement or refer to this interface read and write plan
 * entries through these names, so changing a value changes which plan entries existing files will
 * match.
 */
package com.syrorio.srvtools.deploy;

/**
 *  The constants used by the deployer, namely XML keywords.
 *
 */
public interface DPConstants {
    /** constants for the deploy descriptor. */

    public final static String EAR_EJB_CAR_RAR_DEPL_PLAN_NAME = "META-INF/silverstream.xml";
    /**
     * A WAR keeps its plan under WEB-INF, while EAR, EJB, CAR and RAR archives keep the same file
     * name under META-INF.
     */
    public final static String WAR_DEPL_PLAN_NAME = "WEB-INF/silverstream.xml";

    /**
     * Generic list-item tag, and the same string as DP_USED_JAR.
     */
    public final static String ELEMENT = "el";

    public final static String DP_VALUE    = "value";
    public final static String DP_TYPE     = "type";
    public final static String DP_NAME     = "name";
    public final static String DP_IS_ENABLED = "isEnabled";
    public final static String DP_DEPLOYED_OBJECT = "deployedObject";
    public final static String DP_USES_JARS = "usesJars";


    public final static String DP_RESOURCE_REF_LIST = "resourceReferenceList";
    public final static String DP_RESOURCE_REF = "resourceReference";
    public final static String DP_DATA_SOURCE = "dataSource";
    public final static String DP_RESOURCE_JNDI_NAME = "resourceJNDIName";

    public final static String DP_RESOURCE_URL = "resourceURL";


    public final static String DP_ENV_LIST = "environmentList";
    public final static String DP_ENV_ENTRY = "environmentEntry";
    public final static String DP_VALUE_IN_DESCRIPTOR = "valueInDeploymentDesc";

    public final static String DP_RESOURCE_ENV_REF_LIST = "resourceEnvReferenceList";
    public final static String DP_RESOURCE_ENV_REF = "resourceEnvReference";

    public final static String DP_BEAN_REF_LIST = "beanReferenceList";
    public final static String DP_BEAN_LOCAL_REF_LIST = "beanLocalReferenceList";
    public final static String DP_BEAN_REF = "beanReference";
    public final static String DP_BEAN_LINK = "beanLink";

    public final static String DP_SEC_ROLE_REF_LIST = "securityRoleReferenceList";
    public final static String DP_SEC_ROLE_REF = "securityRoleReference";
    public final static String DP_ROLE_LINK = "roleLink";

    public final static String DP_RECOVERABLE = "recoverable";
    public final static String DP_SESSION = "session";

    public final static String DP_ROLE_MAP = "roleMap";
    public final static String DP_ROLE_MAPPING = "roleMapping";
    public final static String DP_USER_OR_GROUP_NAME = "userOrGroupName";
    public final static String DP_PRINCIPAL_LIST = "principalList";
    public final static String DP_MAIL_REF_PROPERTIES = "mailRefProperties";

    /**
     * Same string as DP_MAX_POOL_SIZE, so a plan holds one "maxPoolSize" entry that both names
     * read and write.
     */
    public final static String DP_MAX_SESSION_POOL_SIZE = "maxPoolSize";

    public final static String DP_MAX_POOL_SIZE = "maxPoolSize";
    public final static String DP_INITIAL_POOL_SIZE = "initialPoolSize";

    public final static String DP_POOLING_POLICY = "poolingPolicy";

    public final static String DP_CLASSPATH_JARS = "classpathJars";

    public final static String DP_EXCLUDE_J2EE_XML_JARS = "excludeJ2EEXMLJars";

    public final static String DP_USERLIB_JARS = "userlibJars";

    public final static String DP_CAR_JAR = "carJar";
    public final static String DP_CAR_JAR_OPTS = "carJarOptions";
    public final static String DP_CAR_JAR_NAME = "carJarName";

    public final static String DP_CLIENT_JDBC_REF = "clientDataSource";

    /**
     * Each used jar is stored as a generic "el" item whose path is kept under DP_USED_JAR_LOC.
     */
    public final static String DP_USED_JAR     = "el";
    public final static String DP_USED_JAR_LOC = "location";

    public final static String DP_EAR_OPTIONS = "earJarOptions";
    public final static String DP_EAR_JAR = "earJar";

    public final static String DP_EAR_JAR_NAME = "earJarName";

    public final static String DP_EAR_MODULE_LIST = "moduleList";

    public final static String DP_EAR_MODULE = "module";

    public final static String DP_EAR_ALT_DD = "alternateDeplDesc";

    /**
     * Session beans are coded 0 and entity beans 1.
     */
    public final static int BEAN_TYPE_ENTITY = 1;
    public final static int BEAN_TYPE_SESSION = 0;

}
