package com.syrorio.shr.http;

/**
 * Shared names for admin request URIs: query parameter keys, action values and response locations.
 * The builders join these as given and encode nothing, so a value containing '&', '=' or a space
 * changes the query.
 */
public class UrlStrings {

	//
	//Request Parameter Names
	//

	public final static String PARAM_ACTION = "action";
	public final static String PARAM_TYPE = "type";
	public final static String PARAM_NAME = "name";
	public final static String PARAM_MIN = "min";
	public final static String PARAM_MAX = "max";
	public final static String PARAM_SYSMIN = "sysmin";
	public final static String PARAM_SYSMAX = "sysmax";
	public final static String PARAM_VALUE = "value";
	public final static String PARAM_PROPERTY = "property";
	public final static String PARAM_SERVER_NAME = "serverName";
	public final static String PARAM_DB_NAME = "dbName";
	public final static String PARAM_NAMES_ONLY = "namesOnly";
	public final static String PARAM_CLUSTER_ID = "clusterId";

	//
	//Common Request URI Actions
	//

	public final static String ACTION_GET_PROPERTIES = "getProperties";
	public final static String ACTION_SET_PROPERTY = "setProperty";
	public final static String ACTION_CREATE = "create";
	public final static String ACTION_DELETE = "delete";
	public final static String ACTION_GET_ALL = "getAll";
	public final static String ACTION_SET_POP_USERS = "setPopUsers";
	public final static String ACTION_GET_POP_USERS = "getPopUsers";
	public final static String ACTION_GET_VERSION = "getVersion";

	//
	//AdminWebStarter Request URI Actions
	//

	public final static String ACTION_GET_LOGGED_IN_USER = "getLoggedInUser";
	public final static String ACTION_RESTART = "restart";
	public final static String ACTION_SHUTDOWN = "shutdown";
	public final static String ACTION_DEACTIVATE_RESTART = "deactivateRestart";
	public final static String ACTION_DEACTIVATE_SHUTDOWN = "deactivateShutdown";

	//
	//AgWebAdmin Request URI Actions
	//

	public final static String ACTION_SET_LM_GROUP = "setLmGroup";
	public final static String ACTION_SET_CM_GROUP = "setCmGroup";
	public final static String ACTION_SET_DP_GROUP = "setDpGroup";
	public final static String ACTION_GET_LM_GROUP = "getLmGroup";
	public final static String ACTION_GET_CM_GROUP = "getCmGroup";
	public final static String ACTION_GET_DP_GROUP = "getDpGroup";
	public final static String ACTION_GET_LDS_KEYS = "getLdsKeys";

	public final static String ACTION_SET_JTS_PROPERTIES = "setJTSProperties";
	public final static String ACTION_GET_JTS_PROPERTIES = "getJTSProperties";
	public final static String ACTION_GET_CIPHER_SUITES = "getCipherSuites";
	public final static String ACTION_SET_CIPHER_SUITES = "setCipherSuites";

	public final static String ACTION_GET_LOG = "getLog";
	public final static String ACTION_CLEAR_LOG = "clearLog";

	//
	//AgileService Request URI Actions
	//

	public final static String ACTION_GET_THREADS = "getThreads";

	//
	//ClusterAdmin Request URI Actions
	//

	public final static String ACTION_GET_CLUSTER_ENV = "getClusterEnv";
	public final static String ACTION_SET_CLUSTER_ENV = "setClusterEnv";
	public final static String ACTION_GET_CLUSTER = "getCluster";
	public final static String ACTION_SET_CLUSTER = "setCluster";
	public final static String ACTION_GET_CLUSTER_PROPS = "getClusterProps";
	public final static String ACTION_SET_CLUSTER_PROPS = "setClusterProps";

	//
	//AgileService and ClusterAdmin Request URI Actions
	//

	public final static String ACTION_SHUTDOWN_CP = "shutdownCp";
	public final static String ACTION_RESTART_CP = "restartCp";
	public final static String ACTION_CREATE_CP = "createCp";
	public final static String ACTION_DELETE_CP = "deleteCp";
	public final static String ACTION_GET_CONNECTION_POOLS = "getConnectionPools";
	public final static String ACTION_GET_CP_SHUTDOWN_FLAG = "getCpShutdownFlag";
	public final static String ACTION_GET_CP_PROPERTIES = "getCpProperties";
	public final static String ACTION_SET_CP_PROPERTIES = "setCpProperties";

	//
	//Security Plus Request URI Actions
	//

	public final static String ACTION_GET_DB_PARAMS = "getDbParams";
	public final static String ACTION_SET_DB_PARAMS = "setDbParams";
	public final static String ACTION_RESET_DB_PARAMS = "resetDbParams";
	public final static String ACTION_DISCONNECT_IDLE_DB_CONNECTIONS = "disconnectIdleDbConnections";
	public final static String ACTION_GET_DEFAULT_URL = "getDefaultUrl";
	public final static String ACTION_SET_DEFAULT_URL = "setDefaultUrl";
	public final static String ACTION_CLEAR_DEFAULT_URL = "clearDefaultUrl";

	//
	//Import/Export Request URI Actions
	//

	public final static String ACTION_REDIRECT = "redirectio";
	public final static String ACTION_GET_DB_DRIVERS = "getDbDrivers";
	public final static String ACTION_GET_JDBC_DRIVERS = "getJdbcDrivers";
	public final static String ACTION_GET_DRIVER_SETS = "getDriverSets";
	public final static String ACTION_GET_DB_PLATFORMS = "getDbPlatforms";

	public final static String ACTION_RESTORE = "restore";
	public final static String ACTION_DEACTIVATE = "deactivate";

	//
	//Authentication Request URI Actions
	//

	public final static String ACTION_GET_ORB_DISPLAY_NAME_LIST = "getOrbDisplayNameList";
	public final static String ACTION_GET_ORB_KEY_LIST = "getOrbKeyList";
	public final static String ACTION_GET_SERVING_OBJECT = "getServingObject";

	//
	//JCA Request URI Actions
	//

	public final static String ACTION_GET_RESOURCE_ADAPTERS = "getResourceAdapters";
	public final static String ACTION_GET_RA_PROPERTIES = "getRaProperties";

	//
	//Certificate Request URI Actions
	//

	public final static String ACTION_PUT_DN = "DN";
	public final static String ACTION_GET_CSR = "CSR";
	public final static String ACTION_PUT_CERT = "cert";
	public final static String ACTION_GET_CERT_PKCS12 = "cert";
	public final static String ACTION_PUT_NEW = "new";
	public final static String ACTION_GET_PRIVATEKEY = "pri";

	//
	//Public Response URI Locations
	//

	public final static String LOCATION_AMBRY_ADMIN = "SilverStream/Administration";
	public final static String LOCATION_CLUSTER_ADMIN = "SilverStream/ClusterAdmin";
	public final static String LOCATION_LICENSES = "SilverStream/Meta/Licenses";
	public final static String LOCATION_CERTIFICATES = "SilverStream/Meta/Certificates";
	public final static String LOCATION_SERVER_CERTIFICATE = "SilverStream/Meta/ServerCertificate";
	public final static String LOCATION_SESSIONS = "SilverStream/Sessions";
	public final static String LOCATION_SECURITY = "SilverStream/Security";

	/**
	 * Construct a URI with an action query parameter.
	 *
	 * @param location
	 * @param action
	 * @return The location followed by the action query.
	 */

	public static String buildActionRequest ( String location, String action ) {
		// String.valueOf turns a null location into "null", and a null action is appended as
		// "null". For example, ("SilverStream/Security", "getDbParams") gives
		// "SilverStream/Security?action=getDbParams".
		return new StringBuffer(String.valueOf(location)).append('?').append(PARAM_ACTION).append('=').append(action).toString();
	}

	/**
	 * Construct a URI with an action query parameter and one further parameter.
	 *
	 * @param location
	 * @param action
	 * @param param
	 * @param value
	 * @return The location followed by the query.
	 */

	public static String buildActionRequest ( String location, String action , String param , String value ) {
		// The action always comes first, then the pair in argument order. Nothing is escaped, so
		// "a&b" as a value reads back as two parameters.
		return new StringBuffer(String.valueOf(location)).append('?').append(PARAM_ACTION).append('=').append(action).append('&').append(param).append('=').append(value).toString();
	}

	/**
	 * Construct a URI with an action query parameter and two further parameters.
	 *
	 * @param location
	 * @param action
	 * @param param1
	 * @param value1
	 * @param param2
	 * @param value2
	 * @return The location followed by the query.
	 */

	public static String buildActionRequest ( String location, String action , String param1 , String value1 , String param2 , String value2 ) {
		// Pairs follow the action in argument order, e.g.
		// "loc?action=getCluster&name=x&clusterId=1".
		return new StringBuffer(String.valueOf(location)).append('?').append(PARAM_ACTION).append('=').append(action).append('&').append(param1).append('=').append(value1).append('&').append(param2).append('=').append(value2).toString();
	}

	/**
	 * Construct a URI with an action query parameter and three further parameters.
	 *
	 * @param location
	 * @param action
	 * @param param1
	 * @param value1
	 * @param param2
	 * @param value2
	 * @param param3
	 * @param value3
	 * @return The location followed by the query.
	 */

	public static String buildActionRequest ( String location, String action , String param1 , String value1 , String param2 , String value2 , String param3 , String value3 ) {
		// Same layout with a third pair. A parameter repeated across pairs appears twice in the
		// query.
		return new StringBuffer(String.valueOf(location)).append('?').append(PARAM_ACTION).append('=').append(action).append('&').append(param1).append('=').append(value1).append('&').append(param2).append('=').append(value2).append('&').append(param3).append('=').append(value3).toString();
	}

}
