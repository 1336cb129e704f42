/*
 * Keeps each server's configuration as a serialized MetaData tree in one BLOB row of AgProperties,
 * keyed by cluster ID and a normalised server name. Missing rows are created by
 * getPropertiesHelper from the _DEFAULTS_ row (ClusterID -1) with the cluster's _SHARED_ values
 * laid over it, and every write re-serializes the whole tree through insertProperties or
 * updateProperties. Static name lists sort keys into server, shared, overridable, LDAP-prefix and
 * local groups, and the filtering and merging methods rely on them. Stored names lack the
 * 'http-server.' prefix that properties files and DaemonProperties use. A main method exports one
 * server's tree to a file.
 */
package com.syrorio.srv.ambry;

import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.rtsutil.DBMisc;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.PvDBMeta;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.TableHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgConnectionFactory;
import com.syrorio.srv.sql.AgUserConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * An instance holds one AgProperties row in memory. setDBProperty and resetDBProperty write the
 * whole tree back at once through updateProperties, while save merges the tree into whatever the
 * row already holds.
 */
public class PropertiesHelper extends TableHelper
{
	/**
	 * Table holding one row per (ClusterID, ServerName) pair; the s_Col names below are its
	 * columns.
	 */
	public static final String s_AGPROPS_TABLE = "AgProperties";
	/**
	 * ServerName of the row that getDefaultProperties reads and createTable writes, both with
	 * ClusterID -1; encodeName returns it unchanged.
	 */
	public static final String s_DEFAULT_PROPS = "_DEFAULTS_";
	/**
	 * ServerName of a cluster's row for cluster-wide values; the loops over a cluster's servers
	 * skip it, and encodeName returns it unchanged.
	 */
	public static final String s_SHARED = "_SHARED_";
	/**
	 * Same key string as PROP_MASTER_SCHEMA_FILE.
	 */
	public static final String s_DBSchemaFile_P = "com.syrorio.dbboot.db.masterschema";
	/**
	 * Prefix that properties files and DaemonProperties put before every key. The stored tree
	 * holds names without it, and toMeta, getDBProperty and setDBProperty cut it off by its length
	 * of 12 characters.
	 */
	public static final String s_cmdid = "http-server.";
	/**
	 * ClusterID and ServerName together pick a row; every statement here filters on both, except
	 * the all-rows query and the per-cluster name query.
	 */
	public static final String s_ColClusterID = "ClusterID";
	public static final String s_ColServerName = "ServerName";
	public static final String s_ColProperties = "Properties";
	/**
	 * Byte length of the serialized tree in the Properties column; readers use it to size their
	 * buffer.
	 */
	public static final String s_ColPropertiesSize = "PropertiesSize";
	public static final String s_ColDateCreated = "DateCreated";
	public static final String s_ColDateModified = "DateModified";
	public static final String s_ColServerHost = "ServerHost";
	public static final String s_ColServerPort = "ServerPort";

	/**
	 * These and PROP_MAXDBCONNS are the properties whose per-database overrides the
	 * resetDBProperties methods clear.
	 */
	public static final String PROP_MINDBCONNS = "com.syrorio.srv.minDBConnections";
	public static final String PROP_MAXDBCONNS = "com.syrorio.srv.maxDBConnections";
	public static final String PROP_PREFETCHBUFFERS = "com.syrorio.srv.ambry.Result.Buffers";
	public static final String PROP_MAXCLIENTCONNS = "com.syrorio.srv.http.ClientPool.maxThreads";
	public static final String PROP_FREECLIENTCONNSBUSY = "com.syrorio.srv.http.ClientPool.minFree";
	public static final String PROP_FREECLIENTCONNSLIGHT = "com.syrorio.srv.http.ClientPool.maxFree";
	public static final String PROP_IDLECLIENTCONNSBUSY = "com.syrorio.srv.http.ClientPool.minIdle";
	public static final String PROP_IDLECLIENTCONNSLIGHT = "com.syrorio.srv.http.ClientPool.maxIdle";
	/**
	 * Same key string as PROP_CLIENT_BUFSIZE, so both constants name one property.
	 */
	public static final String PROP_REPLY_BUFF_SIZE = "com.syrorio.srv.client.bufsize";
	public static final String PROP_CACHE_ENABLE = "com.syrorio.srv.ContentCache.enable";
	public static final String PROP_CACHE_MAX_CONTENT_SIZE = "com.syrorio.srv.ContentCache.Memory.maxContentSize";
	public static final String PROP_CACHE_MEM_MAX_SIZE = "com.syrorio.srv.ContentCache.Memory.maxSize";
	public static final String PROP_CACHE_DISK_MAX_CONTENT_SIZE = "com.syrorio.srv.ContentCache.Disk.maxContentSize";
	public static final String PROP_CACHE_DISK_MAX_SIZE = "com.syrorio.srv.ContentCache.Disk.maxSize";
	public static final String PROP_PROCESS_USERNAME = "com.syrorio.srv.process_username";
	public static final String PROP_HTTPS_RSA_PORT = "com.syrorio.srv.https.port";
	public static final String PROP_HTTPS_PORT_RSA_RT = "com.syrorio.srv.https.port_rsa_rt";
	public static final String PROP_HTTPS_PORT_RSA_DES = "com.syrorio.srv.https.port_rsa_des";
	public static final String PROP_HTTPS_PORT_RSA_ADMIN = "com.syrorio.srv.https.port_rsa_admin";
	public static final String PROP_HTTPS_DSA_PORT = "com.syrorio.srv.https.dsa_port";
	public static final String PROP_HTTPS_PORT_DSA_RT = "com.syrorio.srv.https.port_dsa_rt";
	public static final String PROP_HTTPS_PORT_DSA_DES = "com.syrorio.srv.https.port_dsa_des";
	public static final String PROP_HTTPS_PORT_DSA_ADMIN = "com.syrorio.srv.https.port_dsa_admin";
	public static final String PROP_HTTPS_LISTEN_RSA_PORT = "com.syrorio.srv.https.listen_rsa";
	public static final String PROP_HTTPS_LISTEN_PORT_RSA_RT = "com.syrorio.srv.https.listen_rsa_rt";
	public static final String PROP_HTTPS_LISTEN_PORT_RSA_DES = "com.syrorio.srv.https.listen_rsa_des";
	public static final String PROP_HTTPS_LISTEN_PORT_RSA_ADMIN = "com.syrorio.srv.https.listen_rsa_admin";
	public static final String PROP_HTTPS_LISTEN_DSA_PORT = "com.syrorio.srv.https.listen_dsa";
	public static final String PROP_HTTPS_LISTEN_PORT_DSA_RT = "com.syrorio.srv.https.listen_dsa_rt";
	public static final String PROP_HTTPS_LISTEN_PORT_DSA_DES = "com.syrorio.srv.https.listen_dsa_des";
	public static final String PROP_HTTPS_LISTEN_PORT_DSA_ADMIN = "com.syrorio.srv.https.listen_dsa_admin";
	public static final String PROP_HTTP_LISTEN = "com.syrorio.srv.http.listen";
	public static final String PROP_HTTP_LISTEN_RT = "com.syrorio.srv.http.listen_rt";
	public static final String PROP_HTTP_LISTEN_DES = "com.syrorio.srv.http.listen_des";
	public static final String PROP_HTTP_LISTEN_ADMIN = "com.syrorio.srv.http.listen_admin";
	public static final String PROP_HTTPS_LISTEN_CERT_HOSTNAME = "com.syrorio.srv.https.cert.hostname";
	public static final String PROP_KEEP_ALIVE = "com.syrorio.srv.keepAlive";
	public static final String PROP_LISTEN_RMI_IIOP = "com.syrorio.srv.rmi_iiop.listen";
	public static final String PROP_SHOW_ALLTABLES = "com.syrorio.db.ignoreSelectPrivilege";
	public static final String PROP_SRV_NAMESERVICE_PORT = "com.syrorio.srv.nameServicePort";
	public static final String PROP_ENABLE_FULCRUM = "com.syrorio.srv.enable.fulcrum";
	public static final String PROP_CLOUDSCAPE_DATABASE_RMI_JDBC_PORT = "com.syrorio.srv.cloudscape.RmiJdbcPort";
	public static final String PROP_SRV_IIOP_SSL_PORT_MIN = "com.syrorio.srv.port_iiop_ssl_min";
	public static final String PROP_SRV_IIOP_SSL_PORT_MAX = "com.syrorio.srv.port_iiop_ssl_max";
	public static final String PROP_TM_RECOVERY = "com.syrorio.srv.tm.recovery";
	public static final String PROP_TM_TRANSACTION_SERVICE_ID = "transaction.service.id";
	public static final String PROP_TM_TRANSACTION_TIMEOUT = "transaction.service.transaction.timeout";
	public static final String PROP_TM_LOG_DIRECTORY = "transaction.service.log.directory";
	public static final String PROP_TM_LOG_TYPE = "transaction.service.log.type";
	public static final String PROP_TM_LOG_FILEMAXSIZE = "transaction.service.log.file.maxsize";
	public static final String PROP_TM_LOG_FILEPREALLOC = "transaction.service.log.file.prealloc";
	public static final String PROP_TM_LOG_FLUSH_DONE = "transaction.service.log.flush.done";
	public static final String PROP_TM_RECOVERY_WORKER_THREADS = "transaction.service.recovery.worker.threads";
	public static final String PROP_TM_RECOVERY_RESOURCE_RETRY_MINS = "transaction.service.recovery.resource.retry.mins";
	public static final String PROP_TM_DEBUG_MODES = "transaction.service.debug.modes";
	public static final String PROP_SECURITY_RESOURCE_TIMEOUT = "com.syrorio.srv.SecurityResourceTimeout";
	public static final String PROP_SET_LOCKSMITH_ENABLED = "com.syrorio.srv.SetLocksmithEnabled";
	public static final String PROP_ALLOW_USER_SELF_MOD = "com.syrorio.srv.AllowUserSelfModification";
	public static final String PROP_DEFAULT_SECURITY_REALM = "com.syrorio.srv.defaultSecurityRealm";
	public static final String PROP_DEFAULT_SECURITY_AUTHORITY = "com.syrorio.srv.defaultSecurityAuthority";
	public static final String PROP_ENABLEAUTHENTICATION = "com.syrorio.srv.client.reqauth";
	public static final String PROP_IGNORE_SILVER_SECURITY = "com.syrorio.srv.IgnoreSilverSecurity";
	public static final String PROP_IGNORE_NT_SECURITY = "com.syrorio.srv.IgnoreNTSecurity";
	public static final String PROP_IGNORE_LDAP_SECURITY = "com.syrorio.srv.IgnoreLDAPSecurity";
	public static final String PROP_IGNORE_NIS_SECURITY = "com.syrorio.srv.IgnoreNisPlusSecurity";
	public static final String PROP_IGNORE_CERTIFICATE_SECURITY = "com.syrorio.srv.IgnoreCertificateSecurity";
	public static final String PROP_SUPPORT_NT_LOCAL_GROUPS = "com.syrorio.srv.SupportNTLocalGroups";
	public static final String PROP_LDAP_SERVERS = "com.syrorio.srv.LDAPServers";
	public static final String PROP_NISPLUS_SERVERS = "com.syrorio.srv.NisPlusServers";
	public static final String PROP_CLIENT_CERT_LEVEL = "com.syrorio.srv.https.clientCertLevel";
	public static final String PROP_SESSION_SUPPORT = "com.syrorio.srv.http.sessionSupport";
	public static final String PROP_RSA_SUITES = "com.syrorio.srv.https.rsa_suites";
	public static final String PROP_DSA_SUITES = "com.syrorio.srv.https.dsa_suites";
	public static final String PROP_IIOP_SSL = "com.syrorio.srv.https.iiop_ssl";
	public static final String PROP_REQUEST_TIMEOUT = "com.syrorio.srv.request.timeout";
	public static final String PROP_SESSION_TIMEOUT = "com.syrorio.srv.session.timeout";
	public static final String PROP_MAILCHECKFREQUENCY = "POP.Poll.Interval";
	public static final String PROP_DISABLE_DIR_LISTING = "com.syrorio.srv.disableDirListing";
	public static final String PROP_LB_CONNECT_TRY_INTERVAL = "com.syrorio.loadbalancer.connect.tryInterval";
	public static final String PROP_LB_CONNECT_TRY_COUNT = "com.syrorio.loadbalancer.connect.tryCount";
	public static final String PROP_LB_CONNECT_SLEEP_INTERVAL = "com.syrorio.loadbalancer.connect.sleepInterval";
	public static final String PROP_LB_CONNECT_SLEEP_COUNT = "com.syrorio.loadbalancer.connect.sleepCount";
	public static final String PROP_CMGR_START_SLEEP_INTERVAL = "com.syrorio.cachemgr.start.sleepInterval";
	public static final String PROP_CMGR_START_TRY_COUNT = "com.syrorio.cachemgr.start.tryCount";
	public static final String PROP_CMGR_RECONNECT_SLEEP_INTERVAL = "com.syrorio.cachemgr.reconnect.sleepInterval";
	public static final String PROP_CMGR_RECONNECT_TRY_COUNT = "com.syrorio.cachemgr.reconnect.tryCount";
	public static final String PROP_FULLTEXT_INDEXERTIME = "com.syrorio.srv.fulltextsearch.IndexerTime";
	public static final String PROP_FULLTEXT_MAXSEARCHROWS = "com.syrorio.srv.fulltextsearch.MaxSearchRows";
	public static final String PROP_FULLTEXT_NOFULLINDEX = "com.syrorio.srv.fulltextsearch.nofullindex";
	public static final String PROP_FULLTEXT_DEBUGLEVEL = "com.syrorio.srv.fulltextsearch.debuglevel";
	public static final String PROP_FULLTEXT_NOINDEXONSEARCH = "com.syrorio.srv.fulltextsearch.noindexonsearch";
	public static final String PROP_DISABLE_MEM_MONITOR = "com.syrorio.srv.disableMemMonitor";
	public static final String PROP_MEMORY_USAGE_POLL_INTERVAL = "com.syrorio.srv.memusage.pollInterval";
	public static final String PROP_MEMORY_USAGE_GC_RATE_HIGH = "com.syrorio.srv.memusage.gcRateHigh";
	public static final String PROP_MEMORY_USAGE_GC_RATE_CRITICAL = "com.syrorio.srv.memusage.gcRateCritical";
	public static final String PROP_EJB_PASSIVATE_RECENT_USE_INTERVAL = "com.syrorio.srv.ejb.passivateRecentUseInterval";
	public static final String PROP_TRUSTED_SERVERS = "com.syrorio.srv.trusted.servers";
	public static final String PROP_TRUSTED_CLIENTS = "com.syrorio.srv.trusted.clients";
	public static final String PROP_AUTH_HEADER_REALM = "com.syrorio.srv.http.authHeaderRealm";
	public static final String PROP_NT_GROUP_USER_QUICK_FILTER = "com.syrorio.srv.NTGroupUserQuickFilter";
	public static final String PROP_LDAP_GROUP_DN_P = "com.syrorio.srv.LDAPGroupDN.";
	public static final String PROP_LDAP_GROUP_FILTER_P = "com.syrorio.srv.LDAPGroupFilter.";
	public static final String PROP_LDAP_GROUP_DESC_P = "com.syrorio.srv.LDAPGroupDescriptionAttr.";
	public static final String PROP_LDAP_GROUP_ATTR_P = "com.syrorio.srv.LDAPGroupAttrs.";
	public static final String PROP_LDAP_GROUP_USER_P = "com.syrorio.srv.LDAPGroupUsersAttr.";
	public static final String PROP_LDAP_USER_DN_P = "com.syrorio.srv.LDAPUserDN.";
	public static final String PROP_LDAP_USER_FILTER_P = "com.syrorio.srv.LDAPUserFilter.";
	public static final String PROP_LDAP_USER_DESC_P = "com.syrorio.srv.LDAPUserDescriptionAttr.";
	public static final String PROP_LDAP_USER_ATTR_P = "com.syrorio.srv.LDAPUserAttrs.";
	public static final String PROP_LDAP_USER_GROUP_P = "com.syrorio.srv.LDAPUserGroupsAttr.";
	public static final String PROP_LDAP_USER_FN_P = "com.syrorio.srv.LDAPUserFullNameAttr.";
	public static final String PROP_LDAP_USER_LOGON_ATTRIBUTE_P = "com.syrorio.srv.LDAPUserLogonAttribute.";
	public static final String PROP_LDAP_CONNECTION_USER_P = "com.syrorio.srv.LDAPConnectionUser.";
	public static final String PROP_LDAP_CONNECTION_PASSWORD_P = "com.syrorio.srv.LDAPConnectionPassword.";
	public static final String PROP_LDAP_FLAGS_P = "com.syrorio.srv.LDAPFlags.";
	public static final String PROP_HOST = "com.syrorio.srv.host";
	public static final String PROP_ORBPLATFORM_METAFILE = "com.syrorio.orb.orbplatforms";
	public static final String PROP_ORBKEY = "com.syrorio.orb.orbkey";
	public static final String PROP_STANDARDLOGGING = "com.syrorio.srv.logger.logging";
	public static final String PROP_ERRORLOGGING = "com.syrorio.srv.logger.errlogging";
	public static final String PROP_TRACELOGGING = "com.syrorio.srv.logger.tracelogging";
	public static final String PROP_SRV_LOGGER = "com.syrorio.srv.logger";
	public static final String PROP_JMS_SERV_LAUNCH = "com.syrorio.srv.jmsServerLaunch";
	public static final String PROP_JMS_SERV_START_WAIT = "com.syrorio.srv.jmsServerStart.wait";
	public static final String PROP_JMS_SERV_OPTIONS = "com.syrorio.srv.jmsServerStart.options";
	public static final String PROP_CLIENT_DEBUG = "com.syrorio.srv.client.debug";
	public static final String PROP_AGENT_DEBUG = "com.syrorio.srv.agent.debug";
	public static final String PROP_SQL_DEBUG = "com.syrorio.srv.sql.debug";
	public static final String PROP_JMS_DEBUG = "com.syrorio.srv.jms.debug";
	public static final String PROP_INVCTX_DEBUG = "com.syrorio.srv.invctx.debug";
	public static final String PROP_INVCTX_REL_RES = "com.syrorio.srv.invctx.releaseRes";
	public static final String PROP_STANDARD_LOGNAME = "com.syrorio.srv.logger.logname";
	public static final String PROP_ERROR_LOGNAME = "com.syrorio.srv.logger.errlogname";
	public static final String PROP_TRACE_LOGNAME = "com.syrorio.srv.logger.tracelogname";
	public static final String PROP_SILVERMASTER = "com.syrorio.srv.http.webmaster";
	public static final String PROP_SRV_PORT = "com.syrorio.srv.port";
	public static final String PROP_SRV_PORT_RT = "com.syrorio.srv.port_rt";
	public static final String PROP_SRV_PORT_DES = "com.syrorio.srv.port_des";
	public static final String PROP_SRV_PORT_ADMIN = "com.syrorio.srv.port_admin";
	public static final String PROP_DB_PLATFORMS = "com.syrorio.db.dbplatforms";
	public static final String PROP_SERVERSOFTWARE = "com.syrorio.srv.server";
	public static final String PROP_NAMESPACE_METAFILE = "com.syrorio.srv.namespace";
	public static final String PROP_CACHE_DISK_DIR = "com.syrorio.srv.ContentCache.Disk.directory";
	public static final String PROP_PROPS_FILE = "com.syrorio.srv.propfile";
	public static final String PROP_JDBCDRIVER = "Jdbc.Driver";
	public static final String PROP_JDBCURL = "Jdbc.URL";
	public static final String PROP_JDBCURLATTR = "Jdbc.URL.Attributes";
	public static final String PROP_DBDRIVER = "DB.Driver";
	public static final String PROP_DBPASSWD = "DB.Passwd";
	public static final String PROP_DBUSER = "DB.User";
	public static final String PROP_LDSKEY = "Jdbc.LDSKey";
	public static final String PROP_SMINIT_FILE = "com.syrorio.srv.sminit";
	public static final String PROP_AUTOUPGRADE25 = "com.syrorio.srv.autoupgrade.25";
	public static final String PROP_DEBUG_ADDRESS = "com.syrorio.srv.debug_address";
	public static final String PROP_TRACE = "com.syrorio.srv.trace";
	public static final String PROP_CLIENT_PRIOTIRY = "com.syrorio.srv.client.priority";
	public static final String PROP_LISTENER_HIGHPRIORITY = "com.syrorio.srv.httplistener.highpriority";
	public static final String PROP_LISTENER_LOWPRIORITY = "com.syrorio.srv.httplistener.lowpriority";
	public static final String PROP_CLIENT_BUFSIZE = "com.syrorio.srv.client.bufsize";
	public static final String PROP_MAIL_DEBUG = "com.syrorio.srv.mail.debug";
	public static final String PROP_GLOBAL_CONTEXT_URL = "com.syrorio.srv.globalContextURL";
	public static final String PROP_POP_POLL_SERVER = "POP.Poll.Servers";
	public static final String PROP_JDBC_LOGGING = "Jdbc.DriverManager.LogFile";
	public static final String PROP_AMBRY_TIMESTAMP = "com.syrorio.srv.timestamp";
	public static final String PROP_PVDATABASE = "PvDatabase";
	public static final String PROP_NODIAG = "com.syrorio.srv.nodiag";
	public static final String PROP_NODBCHECK = "com.syrorio.srv.nodbcheck";	
	public static final String PROP_NOEXITONDBCHECK = "com.syrorio.srv.noexitondbcheck";	
	public static final String PROP_NOSTARTAGENTS = "com.syrorio.srv.nostartagents";	
	public static final String PROP_SYBSQLSVR_QID = "com.syrorio.db.sybasesqlserver.quoteids";
	public static final String PROP_SYBSQLANY_QID = "com.syrorio.db.sybasesqlanywhere.quoteids";
	public static final String PROP_MSSQLSVR_QID = "com.syrorio.db.microsoftsqlserver.quoteids";
	public static final String PROP_INFORMIXSVR_QID = "com.syrorio.db.informixonlineserver.quoteids";
	public static final String PROP_ORACLESVR_QID = "com.syrorio.db.oracleserver.quoteids";
	public static final String PROP_GC_THRESHOLD = "com.syrorio.gc.threshold";
    public static final String PROP_ALLOW_CREATE_ON_POST = "com.syrorio.srv.allowCreateOnPost";
    public static final String PROP_BYPASS_PUTABLE_CHECK = "com.syrorio.srv.bypassPutableCheck";
    public static final String PROP_DEFAULT_ENCODING = "com.syrorio.srv.defaultEncoding";
	public static final String PROP_ENABLE_LOCALPROPS = "com.syrorio.srv.enable.localprops";
	public static final String PROP_VIEW_LENIENT = "com.syrorio.db.viewLenient";
	public static final String PROP_HTTPD_WATCHER_FILE = "com.syrorio.srv.httpdwatcher";
	public static final String PROP_THREAD_LOG_SIZE = "com.syrorio.srv.threadLogSize";
	public static final String PROP_DBCONN_DEBUG = "com.syrorio.srv.dbconn.debug";
	public static final String PROP_AMBRY_RESULT_MAX_ROWS = "com.syrorio.srv.ambry.Result.maxrows";
	public static final String PROP_AMBRY_RESULT_TIMEOUT = "com.syrorio.srv.ambry.Result.timeout";
	public static final String PROP_LOADER_DEBUG = "com.syrorio.srv.loader.debug";
	public static final String PROP_KEEP_TIMEOUT = "com.syrorio.srv.keep_alive.timeout";
	public static final String PROP_SYS_OUT_LOG_ALLOWED = "com.syrorio.srv.system.out.log.allowed";
	public static final String PROP_SYS_OUT_LOG_FILE = "com.syrorio.srv.system.out.log.file";
	public static final String PROP_START_CLOUDSCAPE_DATABASE_RMI_JDBC_LISTENER = "com.syrorio.db.cloudscape.cloudscapeDatabaseRMIJDBCListener";
	public static final String PROP_START_SERVER_COMMAND_SHELL = "com.syrorio.srv.commandshell";
    public static final String PROP_SESSION_WATCHER_INTERVAL = "com.syrorio.srv.http.sessionWatcherInterval";
    public static final String PROP_SESSION_WATCHER_DEBUG = "com.syrorio.srv.http.sessionWatcherDebug";
	public static final String PROP_JDBC_CONN_PING_INTERVAL = "com.syrorio.srv.db.pingInterval";
	public static final String PROP_EJB11SECCOMPATIBLEMODE = "com.syrorio.srv.http.ejb11SecCompatibleMode";
	public static final String PROP_HTTPS_ACCELERATOR = "com.syrorio.srv.https.accelerator";
	public static final String PROP_HTTPS_ACCELERATOR_VENDOR = "com.syrorio.srv.https.accelerator.vendor";	
	public static final String PROP_HTTPS_ACCELERATOR_SLOT = "com.syrorio.srv.https.accelerator.slot";	
	public static final String PROP_HTTPS_ACCELERATOR_PIN = "com.syrorio.srv.https.accelerator.pin";	
	public static final String PROP_MASTER_SCHEMA_FILE = "com.syrorio.dbboot.db.masterschema";
 	public static final String PROP_DROP_MASTER_TABLES = "com.syrorio.dbboot.db.droptablesfile";
 	public static final String PROP_BASE_SCHEMA = "com.syrorio.dbboot.db.baseschema";
 	public static final String PROP_BASE_RESOURCES = "com.syrorio.dbboot.resrc.baseresources";
 	public static final String PROP_MASTER_RESOURCES = "com.syrorio.dbboot.resrc.masterresources";
	public static final String PROP_RESOURCE_ROOT = "com.syrorio.dbboot.resrc.rootdir";
 	public static final String PROP_UPDATE_USER_LICENSES = "com.syrorio.dbboot.updatelicenses";
	public static final String PROP_SQLGEN_SCHEMA = "com.syrorio.dbboot.db.sqlgenschema";
	
/**
 * Per-server tuning names. getClusterServerPropertyNames lists them together with the overridable
 * names, and toMeta keeps them when loading a file.
 */
private static final String[] g_serverPropNames = { 
							 PROP_MINDBCONNS,
							 PROP_MAXDBCONNS,
							 PROP_PREFETCHBUFFERS, 
							 PROP_MAXCLIENTCONNS, 
							 PROP_FREECLIENTCONNSBUSY, 
							 PROP_FREECLIENTCONNSLIGHT, 
							 PROP_IDLECLIENTCONNSBUSY, 
							 PROP_IDLECLIENTCONNSLIGHT, 
							 PROP_REPLY_BUFF_SIZE,
							 PROP_CACHE_ENABLE,
							 PROP_CACHE_MAX_CONTENT_SIZE, 
							 PROP_CACHE_MEM_MAX_SIZE,                         
							 PROP_CACHE_DISK_MAX_CONTENT_SIZE, 
							 PROP_CACHE_DISK_MAX_SIZE,         
							 PROP_PROCESS_USERNAME,
							 PROP_CLOUDSCAPE_DATABASE_RMI_JDBC_PORT,
							 PROP_SRV_IIOP_SSL_PORT_MIN,
							 PROP_SRV_IIOP_SSL_PORT_MAX,
							 PROP_SRV_NAMESERVICE_PORT,
							 PROP_KEEP_ALIVE
							 };

/**
 * Cluster-wide names taken from the _SHARED_ row. getClusterPropertyNames uses them,
 * getDefaultProperties lays them over the defaults for clustered servers, and
 * getReadOnlyPropertyNames returns them.
 */
private static final String[] g_sharedPropNames = { 
							 PROP_SECURITY_RESOURCE_TIMEOUT,
							 PROP_SET_LOCKSMITH_ENABLED,
							 PROP_ALLOW_USER_SELF_MOD,
							 PROP_DEFAULT_SECURITY_REALM,
							 PROP_DEFAULT_SECURITY_AUTHORITY,
							 PROP_ENABLEAUTHENTICATION,
							 PROP_IGNORE_SILVER_SECURITY,
							 PROP_IGNORE_NT_SECURITY,
							 PROP_IGNORE_LDAP_SECURITY,
							 PROP_IGNORE_NIS_SECURITY,
							 PROP_IGNORE_CERTIFICATE_SECURITY,
							 PROP_LDAP_SERVERS,
							 PROP_NISPLUS_SERVERS,
							 PROP_CLIENT_CERT_LEVEL,
							 PROP_RSA_SUITES,
							 PROP_DSA_SUITES,
							 PROP_IIOP_SSL,
							 PROP_REQUEST_TIMEOUT,
							 PROP_SESSION_TIMEOUT,
							  PROP_MAILCHECKFREQUENCY,
                             PROP_DISABLE_DIR_LISTING,
							 PROP_LISTEN_RMI_IIOP,
							 PROP_FULLTEXT_INDEXERTIME,
							 PROP_FULLTEXT_MAXSEARCHROWS,
							 PROP_FULLTEXT_NOINDEXONSEARCH,
							 PROP_MEMORY_USAGE_POLL_INTERVAL,
							 PROP_MEMORY_USAGE_GC_RATE_HIGH,
							 PROP_MEMORY_USAGE_GC_RATE_CRITICAL,
							 PROP_TRUSTED_SERVERS,
							 PROP_TRUSTED_CLIENTS,
							 PROP_EJB_PASSIVATE_RECENT_USE_INTERVAL,
							 PROP_FULLTEXT_NOFULLINDEX,
							 PROP_AUTH_HEADER_REALM,
							 PROP_NT_GROUP_USER_QUICK_FILTER
                             };

/**
 * Each entry ends in '.', and toMeta keeps a name such as 'com.syrorio.srv.LDAPUserDN.x' when the
 * part up to and including that dot is one of these entries.
 */
private static final String[] g_LDAPPropPrefixes = { 
                             PROP_LDAP_GROUP_DN_P,
                             PROP_LDAP_GROUP_FILTER_P,
                             PROP_LDAP_GROUP_DESC_P,
                             PROP_LDAP_GROUP_ATTR_P,
                             PROP_LDAP_GROUP_USER_P,
                             PROP_LDAP_USER_DN_P,
                             PROP_LDAP_USER_FILTER_P,
                             PROP_LDAP_USER_DESC_P,
                             PROP_LDAP_USER_ATTR_P,
                             PROP_LDAP_USER_GROUP_P,
                             PROP_LDAP_USER_FN_P,
							 PROP_LDAP_USER_LOGON_ATTRIBUTE_P,
                             PROP_LDAP_CONNECTION_USER_P,
                             PROP_LDAP_CONNECTION_PASSWORD_P,
							 PROP_LDAP_FLAGS_P
							 };

/**
 * Names in both the cluster subset and the cluster-server subset. The DaemonProperties overload of
 * mergeStoredAndLocalProperties also copies them from the local file.
 */
private static final String[] g_overridablePropNames = { 
                             PROP_LB_CONNECT_TRY_INTERVAL,
                             PROP_LB_CONNECT_TRY_COUNT, 
                             PROP_LB_CONNECT_SLEEP_INTERVAL,
                             PROP_LB_CONNECT_SLEEP_COUNT,
                             PROP_CMGR_START_SLEEP_INTERVAL,
                             PROP_CMGR_START_TRY_COUNT,
                             PROP_CMGR_RECONNECT_SLEEP_INTERVAL,
                             PROP_CMGR_RECONNECT_TRY_COUNT
                             };

/**
 * Local names that the MetaData overload of mergeStoredAndLocalProperties appends to a stored
 * tree; each one also appears in g_allLocalPropNames.
 */
private static final String[] g_localPropNames = { 
	                         PROP_HTTPS_RSA_PORT,
	                         PROP_HTTPS_PORT_RSA_RT,
	                         PROP_HTTPS_PORT_RSA_DES,
	                         PROP_HTTPS_PORT_RSA_ADMIN,
	                         PROP_HTTPS_DSA_PORT,
	                         PROP_HTTPS_PORT_DSA_RT,
	                         PROP_HTTPS_PORT_DSA_DES,
	                         PROP_HTTPS_PORT_DSA_ADMIN,
                             PROP_HTTPS_LISTEN_CERT_HOSTNAME,
                             PROP_HTTPS_LISTEN_RSA_PORT,
                             PROP_HTTPS_LISTEN_PORT_RSA_RT,
							 PROP_HTTPS_LISTEN_PORT_RSA_DES,
							 PROP_HTTPS_LISTEN_PORT_RSA_ADMIN,
                             PROP_HTTPS_LISTEN_DSA_PORT,
                             PROP_HTTPS_LISTEN_PORT_DSA_RT,
                             PROP_HTTPS_LISTEN_PORT_DSA_DES,
                             PROP_HTTPS_LISTEN_PORT_DSA_ADMIN,
                             PROP_HTTP_LISTEN,
                             PROP_HTTP_LISTEN_RT,
							 PROP_HTTP_LISTEN_DES,
							 PROP_HTTP_LISTEN_ADMIN,
	                         PROP_STANDARDLOGGING,
	                         PROP_ERRORLOGGING,
	                         PROP_TRACELOGGING,
	                         PROP_SRV_LOGGER,
	                         PROP_JMS_SERV_LAUNCH,
	                         PROP_JMS_SERV_START_WAIT,
	                         PROP_JMS_SERV_OPTIONS,
	                         PROP_CLIENT_DEBUG,
	                         PROP_AGENT_DEBUG,
	                         PROP_SQL_DEBUG,
	                         PROP_JMS_DEBUG,
	                         PROP_INVCTX_DEBUG,
	                         PROP_INVCTX_REL_RES,
	                         PROP_STANDARD_LOGNAME,
	                         PROP_ERROR_LOGNAME,
	                         PROP_TRACE_LOGNAME,
	                         PROP_SILVERMASTER,
	                         PROP_SRV_PORT,
	                         PROP_SRV_PORT_RT,
	                         PROP_SRV_PORT_DES,
                             PROP_SRV_PORT_ADMIN,
                             PROP_JDBCDRIVER,
                             PROP_JDBCURL,
                             PROP_DBDRIVER,
							 PROP_LDSKEY,
							 PROP_CACHE_DISK_DIR,
							 PROP_ORBPLATFORM_METAFILE,
							 PROP_NAMESPACE_METAFILE,
							 PROP_LOADER_DEBUG,
							 PROP_SHOW_ALLTABLES,
							 PROP_SESSION_SUPPORT,
							 PROP_SUPPORT_NT_LOCAL_GROUPS,
							 PROP_ENABLE_FULCRUM,
							 PROP_HOST,
							 PROP_JDBC_CONN_PING_INTERVAL,
							 PROP_EJB11SECCOMPATIBLEMODE,
							 PROP_HTTPS_ACCELERATOR,
							 PROP_HTTPS_ACCELERATOR_VENDOR,
							 PROP_HTTPS_ACCELERATOR_SLOT,
							 PROP_HTTPS_ACCELERATOR_PIN,
							 PROP_TM_TRANSACTION_TIMEOUT,
							 PROP_TM_LOG_DIRECTORY,
							 PROP_TM_LOG_TYPE,
							 PROP_TM_LOG_FILEMAXSIZE,
							 PROP_TM_LOG_FILEPREALLOC,
							 PROP_TM_LOG_FLUSH_DONE,
							 PROP_TM_RECOVERY_WORKER_THREADS,
							 PROP_TM_RECOVERY_RESOURCE_RETRY_MINS,
							 PROP_START_SERVER_COMMAND_SHELL,
					            PROP_SESSION_WATCHER_INTERVAL,
					            PROP_SESSION_WATCHER_DEBUG,
					            "ORBPort",
					            "ORBHost"};

/**
 * Names that stay with the local file: isLocalProperty tests against them, getLocalPropNames
 * returns them, and the DaemonProperties merge copies them. They are not put into g_propNames, so
 * toMeta drops them unless they are also listed in another group or are the admin port added in
 * the static block.
 */
private static final String[] g_allLocalPropNames = { 
	                         PROP_HTTPS_RSA_PORT,
	                         PROP_HTTPS_PORT_RSA_RT,
	                         PROP_HTTPS_PORT_RSA_DES,
	                         PROP_HTTPS_PORT_RSA_ADMIN,
	                         PROP_HTTPS_DSA_PORT,
	                         PROP_HTTPS_PORT_DSA_RT,
	                         PROP_HTTPS_PORT_DSA_DES,
	                         PROP_HTTPS_PORT_DSA_ADMIN,
                             PROP_HTTPS_LISTEN_CERT_HOSTNAME,
                             PROP_HTTPS_LISTEN_RSA_PORT,
                             PROP_HTTPS_LISTEN_PORT_RSA_RT,
							 PROP_HTTPS_LISTEN_PORT_RSA_DES,
							 PROP_HTTPS_LISTEN_PORT_RSA_ADMIN,
                             PROP_HTTPS_LISTEN_DSA_PORT,
                             PROP_HTTPS_LISTEN_PORT_DSA_RT,
                             PROP_HTTPS_LISTEN_PORT_DSA_DES,
                             PROP_HTTPS_LISTEN_PORT_DSA_ADMIN,
                             PROP_HTTP_LISTEN,
                             PROP_HTTP_LISTEN_RT,
							 PROP_HTTP_LISTEN_DES,
							 PROP_HTTP_LISTEN_ADMIN,
	                         PROP_PROPS_FILE,
	                         PROP_STANDARDLOGGING,
	                         PROP_ERRORLOGGING,
	                         PROP_TRACELOGGING,
	                         PROP_SRV_LOGGER,
	                         PROP_JMS_SERV_LAUNCH,
	                         PROP_JMS_SERV_START_WAIT,
	                         PROP_JMS_SERV_OPTIONS,
	                         PROP_DISABLE_MEM_MONITOR,
	                         PROP_CLIENT_DEBUG,
	                         PROP_AGENT_DEBUG,
	                         PROP_SQL_DEBUG,
	                         PROP_JMS_DEBUG,
	                         PROP_INVCTX_DEBUG,
	                         PROP_INVCTX_REL_RES,
	                         PROP_STANDARD_LOGNAME,
	                         PROP_ERROR_LOGNAME,
	                         PROP_TRACE_LOGNAME,
	                         PROP_SILVERMASTER,
							 PROP_HOST,
	                         PROP_SRV_PORT,
	                         PROP_SRV_PORT_RT,
	                         PROP_SRV_PORT_DES,
                             PROP_SRV_PORT_ADMIN,
                             PROP_AUTOUPGRADE25,
                             PROP_JDBCDRIVER,
                             PROP_JDBCURL,
							 PROP_JDBCURLATTR,
                             PROP_DBDRIVER,
							 PROP_LDSKEY,
							 PROP_DB_PLATFORMS,
							 PROP_CACHE_DISK_DIR,
							 PROP_SERVERSOFTWARE,
							 PROP_ORBPLATFORM_METAFILE,
							 PROP_NAMESPACE_METAFILE,
							 PROP_DEBUG_ADDRESS,
							 PROP_TRACE,
							 PROP_CLIENT_PRIOTIRY,
							 PROP_CLIENT_BUFSIZE,
							 PROP_MAIL_DEBUG,
							 PROP_GLOBAL_CONTEXT_URL,
							 PROP_POP_POLL_SERVER,
							 PROP_JDBC_LOGGING,
							 PROP_AMBRY_TIMESTAMP,
							 PROP_PVDATABASE,
							 PROP_NODBCHECK,
							 PROP_NODIAG,
							 PROP_NOEXITONDBCHECK,
							 PROP_NOSTARTAGENTS,
							 PROP_SYBSQLSVR_QID,
							 PROP_SYBSQLANY_QID,
							 PROP_MSSQLSVR_QID,
							 PROP_INFORMIXSVR_QID,
							 PROP_ORACLESVR_QID,
							 PROP_GC_THRESHOLD,
							 PROP_ALLOW_CREATE_ON_POST,
							 PROP_BYPASS_PUTABLE_CHECK,			
							 PROP_DEFAULT_ENCODING,
							 PROP_SMINIT_FILE,
							 PROP_ENABLE_LOCALPROPS,
							 PROP_ORBKEY,
						 	 PROP_HTTPD_WATCHER_FILE,
							 PROP_THREAD_LOG_SIZE,
							 PROP_DBCONN_DEBUG,
							 PROP_AMBRY_RESULT_MAX_ROWS,
							 PROP_AMBRY_RESULT_TIMEOUT,
							 PROP_VIEW_LENIENT,
							 PROP_LOADER_DEBUG,
							 PROP_KEEP_TIMEOUT,
							 PROP_SYS_OUT_LOG_ALLOWED,
							 PROP_SYS_OUT_LOG_FILE,
                             PROP_FULLTEXT_DEBUGLEVEL,
                             PROP_SHOW_ALLTABLES,
                             PROP_SESSION_SUPPORT,
                             PROP_SUPPORT_NT_LOCAL_GROUPS,
                             PROP_ENABLE_FULCRUM,
                             PROP_START_CLOUDSCAPE_DATABASE_RMI_JDBC_LISTENER,
                             PROP_LISTENER_HIGHPRIORITY,
                             PROP_LISTENER_LOWPRIORITY,
                             PROP_CLOUDSCAPE_DATABASE_RMI_JDBC_PORT,
							 PROP_JDBC_CONN_PING_INTERVAL,
							 PROP_EJB11SECCOMPATIBLEMODE,
							 PROP_HTTPS_ACCELERATOR,
							 PROP_HTTPS_ACCELERATOR_VENDOR,
							 PROP_HTTPS_ACCELERATOR_SLOT,
							 PROP_HTTPS_ACCELERATOR_PIN,
							 PROP_TM_TRANSACTION_TIMEOUT,
							 PROP_TM_LOG_DIRECTORY,
							 PROP_TM_LOG_TYPE,
							 PROP_TM_LOG_FILEMAXSIZE,
							 PROP_TM_LOG_FILEPREALLOC,
							 PROP_TM_LOG_FLUSH_DONE,
							 PROP_TM_RECOVERY_WORKER_THREADS,
							 PROP_TM_RECOVERY_RESOURCE_RETRY_MINS,
							 PROP_START_SERVER_COMMAND_SHELL,
					            PROP_SESSION_WATCHER_INTERVAL,
					            PROP_SESSION_WATCHER_DEBUG,
					            "ORBPort",
					            "ORBHost"};

/**
 * Only read by getMasterInitPropNames.
 */
private static final String[] g_masterInitPropNames = { 
	                         PROP_MASTER_SCHEMA_FILE,
	                         PROP_DROP_MASTER_TABLES,
	                         PROP_BASE_SCHEMA,
	                         PROP_BASE_RESOURCES,
	                         PROP_MASTER_RESOURCES,
	                         PROP_RESOURCE_ROOT,
	                         PROP_UPDATE_USER_LICENSES,
                            };

	/**
	 * Names that toMeta keeps. Each key maps to itself, so Hashtable.contains, which tests values,
	 * works as a membership test here.
	 */
	private static Hashtable g_propNames = new Hashtable();
	/**
	 * Filled from g_allLocalPropNames with the same name-to-itself layout and read only by
	 * isLocalProperty.
	 */
	private static Hashtable g_localpropNames = new Hashtable();
	static
	{
		int i=0;
		// Server, shared, overridable names and LDAP prefixes all go into one table, so toMeta
		// does not tell the groups apart.
		for(i=0;i<g_serverPropNames.length;i++)
			g_propNames.put(g_serverPropNames[i],g_serverPropNames[i]);
		
		for(i=0;i<g_sharedPropNames.length;i++)
			g_propNames.put(g_sharedPropNames[i],g_sharedPropNames[i]);

		for(i=0;i<g_overridablePropNames.length;i++)
			g_propNames.put(g_overridablePropNames[i],g_overridablePropNames[i]);

		for(i=0;i<g_LDAPPropPrefixes.length;i++)
			g_propNames.put(g_LDAPPropPrefixes[i],g_LDAPPropPrefixes[i]);

		for(i=0;i<g_allLocalPropNames.length;i++)
			g_localpropNames.put(g_allLocalPropNames[i],g_allLocalPropNames[i]);
							
		// The admin port is a local name, but it is added here so that toMeta keeps it in the
		// stored tree, where encodeName(String, MetaData) reads it to build the row key.
		g_propNames.put(PROP_SRV_PORT_ADMIN,PROP_SRV_PORT_ADMIN);		
	}
	

	// Instance variables

	private String m_serverName;
	/**
	 * -1 for rows outside a cluster, including the _DEFAULTS_ row.
	 */
	private int m_clusterID;
	private Timestamp m_dateCreated;
	/**
	 * Null on a helper built from a Properties object, and on one that getPropertiesHelper returns
	 * right after inserting its row.
	 */
	private Timestamp m_dateModified;
	/**
	 * Tree of 'Property' children with Name and Value. A Property may hold 'DBPROPERTY' children
	 * keyed by _DbName (with Value) and by sDBName (with sValue) for per-database overrides. It is
	 * null when the row's BLOB is NULL or of size 0.
	 */
	private MetaData m_properties;

	/**
	 * The column order (size, BLOB, created, modified) is what lookup, checkPropertiesExist and
	 * getDefaultProperties read by index.
	 */
	private static final String s_SELECT_PROPS = "SELECT PropertiesSize,Properties, DateCreated, DateModified FROM AgProperties WHERE ClusterID=? AND ServerName=?";
	private static final String s_INSERT_PROPS = "INSERT INTO AgProperties (ClusterID, ServerName, DateCreated, PropertiesSize, Properties) VALUES (?,?,?,?,?)";
	/**
	 * DateCreated is not touched on update; only insertProperties sets it.
	 */
	private static final String s_UPDATE_PROPS = "UPDATE AgProperties SET PropertiesSize=?, Properties=?, DateModified=? WHERE ClusterID=? AND ServerName=?";
	/**
	 * resetDBProperties and updatePropertyAll read this in full into vectors before they rewrite
	 * any row.
	 */
	private static final String s_QUERY_ALL_SERVERS_AND_CLUSTERS = "SELECT ClusterID,ServerName FROM AgProperties";
	private static final String s_DELETE_PROPS = "DELETE FROM AgProperties WHERE ClusterID=? AND ServerName=?";
	/**
	 * Upper bound that roundUp puts on the read buffer size.
	 */
	private static final int size64K = 65536;
	private static final String s_QUERY_SERVER_NAMES = "SELECT ServerName FROM AgProperties WHERE ClusterID=?";
	/**
	 * getClusterID reads only the first row that this returns.
	 */
	private static final String s_SELECT_CLUSTER_ENV = "SELECT ClusterID FROM AgClusterEnv";
	/**
	 * Checks that a host and port pair is registered under the cluster found in AgClusterEnv.
	 */
	private static final String s_SELECT_SERVER = "SELECT ClusterID FROM AgServer WHERE ClusterID =? AND ServerHost =? AND ServerPort =?";

	// Settings of the command line tool (see main)
	private static String g_propsFile;
	private static String g_server;
	/**
	 * Stays -1 unless -c is given, and main then reads or creates a row outside any cluster.
	 */
	private static int g_clusterID = -1;
	/**
	 * Default login used by main; -U replaces the user and -P the password.
	 */
	private static String g_user = "dba";
	private static String g_passwd = "sql";
	/**
	 * Filled by parseArgs from prefixed keys in the -p file rather than from switches, as are the
	 * JDBC, driver and LDS key fields below.
	 */
	private static String g_masterdb;
	private static String g_jdbcURL;
	private static String g_jdbcDriver;
	private static String g_dbDriver;
	private static String g_ldsKey = null;
	/**
	 * When this is still null, main writes to '<server>.props' in the working directory.
	 */
	private static String g_outputFile = null;

			
	// Constructor
	public PropertiesHelper(int clusterID, String serverName, MetaData propsMeta, 
							Timestamp dateCreated, Timestamp dateModified)
	{
		// Fields are stored as given; lookup passes a null propsMeta when the row's BLOB is NULL
		// or empty.
		m_serverName = serverName;
		m_clusterID = clusterID;
		m_dateCreated = dateCreated;
		m_dateModified = dateModified;
		m_properties = propsMeta;
	}

	public PropertiesHelper(int clusterID, String serverName, Properties props)
	{
		m_serverName = serverName;
		m_clusterID = clusterID;
		// toMeta keeps only registered names. Both dates stay null, so this helper carries no row
		// timestamps.
		m_properties = toMeta(props);
	}


	//------------------------------------------------------------------------
	private static MetaData checkOrbKey(com.syrorio.rt.util.MetaData inProps)
	{
		MetaData meta  = null;
		String type = null, propName = null;
		MetaData child = null;
		boolean hasOrbKey = false;


		// Walks the direct children only to record whether a Property named PROP_ORBKEY exists,
		// comparing names in any case.
		meta = inProps.getFirstChild();
		while(meta != null)
		{
			type = meta.getType();
			if (type.equalsIgnoreCase("Property"))
			{
				propName = meta.getStringValue("Name");
				if( propName.equalsIgnoreCase(PROP_ORBKEY))
				{
					hasOrbKey = true;
				}
			}
			meta = meta.getNextMetaData();
		}

		// When it is absent, a Property with a fixed default value is appended to inProps itself,
		// which is also the returned object. getClusterPropsMeta relies on this so that a cluster
		// subset carries an ORB key.
		if (hasOrbKey == false)
		{
			child = inProps.addChild();
			child.setType("Property");
			child.setValue("Name",PROP_ORBKEY);
			child.setValue("Value","ObjectEra_Jbroker");
		}
	
		return inProps;
	}


	// Look up BLOB'ed Data in the Properties column and get serialized as a
	// Meta Data Object.  PropertiesSize col specifies the byte size of
	// the BLOB'ed data. 
	private static MetaData checkPropertiesExist(AgConnection dbConn, int clusterID, String serverName) 
		throws SQLException, IOException
	{
		// Callers pass a name that is already encoded, because this method does not call
		// encodeName.
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		InputStream in = null;
		MetaData propsMeta = null;
		
		int size = 0;

		try
		{
			dbStmt = ((AgUserConnection)dbConn).prepareStatement(s_SELECT_PROPS);
			dbStmt.setInt(1, clusterID);			
			dbStmt.setString(2, serverName);	

			rs = dbStmt.executeQuery();

			if (rs.next())
			{
				size = rs.getInt(1);			
				in = rs.getBinaryStream(2);

				// wasNull reports on the BLOB just fetched. A NULL BLOB or a size of 0 leaves
				// propsMeta null, so a row that exists with an empty tree returns null, the same
				// as a missing row.
				if (!rs.wasNull()  && size > 0) 
				{	
					// The buffer is sized from PropertiesSize exactly, whereas lookup and
					// getDefaultProperties round it up with roundUp.
					ByteBuffer bytebuf = new ByteBuffer(in, size);
					ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);					
					propsMeta = MetaDataParser.fromStreamNE(bin);
				}

				if (in != null)
					in.close();
			}

		}
		finally
		{
			//close everything no matter what
			if (rs != null)   
				rs.close();

			if (dbStmt != null) 
				dbStmt.close();
		}
	
		return propsMeta;
	}
				
	/**
	 * Creates the AgProperties table from the schema file's definition and can append that
	 * definition to the stored database schema. It then loads propsFile and saves its registered
	 * names as the _DEFAULTS_ row with ClusterID -1. Every exception raised inside lands in the
	 * empty catch, so the method returns normally whether or not each step ran.
	 */
	public static void createTable(AgConnection dbConn, String dbSchemaFile, String propsFile, String masterDBName, boolean updateDBMeta) 
		throws SQLException, IOException
	{
		try
		{
			MetaData inputSchema = MetaDataParser.fromFileNE(dbSchemaFile);
			MetaData propsTableMeta = DBDatabase.getTable(inputSchema, s_AGPROPS_TABLE);
			// When the schema has no AgProperties entry, no table is created, but the defaults row
			// is still saved.
			if(propsTableMeta != null)
			{
				PvDatabase.createTable(dbConn, propsTableMeta);
			
				if(updateDBMeta)
				{
					MetaData dbSchema = PvDBMeta.getDatabaseSchema(dbConn);
					dbSchema.appendTail(propsTableMeta);
					InfoHelper.updateSchema(dbConn, masterDBName, dbSchema);
				}
			}

			Properties props = new Properties();
			FileInputStream fin = new FileInputStream(propsFile);
			props.load(fin);
			fin.close();
			// The constructor runs toMeta, which keeps only names in g_propNames, so local keys
			// such as the JDBC settings do not reach the defaults row.
			PropertiesHelper ph = new PropertiesHelper(-1, s_DEFAULT_PROPS, props);
			// save inserts the row when no defaults row exists; otherwise it merges the file's
			// values over the stored ones.
			ph.save(dbConn);
		}
		catch(Exception e)
		{
		}
	}


	/**
	 * Deletes every row of the cluster, the _SHARED_ row included, with one DELETE per name. The
	 * names come back as stored and are passed on without encoding, and the boolean from each
	 * delete is not checked.
	 */
	public static void deleteClusterProperties(AgConnection dbConn, int clusterID)
		throws SQLException, IOException
	{
		Enumeration serverNames = getClusterServers(dbConn, clusterID);		
		PropertiesHelper ph = null;
		
		String serverName;
		while(serverNames.hasMoreElements())
		{
			serverName = (String) serverNames.nextElement();			
			deleteProperties(dbConn, clusterID, serverName);
		}
	}

	/**
	 * Deletes the row for clusterID and serverName exactly as given. The name is not run through
	 * encodeName, so it must match the stored key. The result is whatever checkDeleteRowCount
	 * reports for the affected row count.
	 */
	public static boolean deleteProperties(AgConnection dbConn, int clusterID, String serverName) 
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;

		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_DELETE_PROPS);			
			dbstmt.setInt(1, clusterID);
			dbstmt.setString(2, serverName);
			
			int rc = dbstmt.executeUpdate();
			return(dbConn.checkDeleteRowCount(rc));
		}
		finally
		{
			if (dbstmt != null) 
				dbstmt.close(); 
		}
	}


	/**
	 * Moves each non-shared server out of the cluster: its tree is written to its row under
	 * ClusterID -1, then its cluster row is deleted. The first failed write or delete ends the
	 * loop, and that false is returned. The _SHARED_ row is left in place. A cluster holding only
	 * _SHARED_ returns false, because bRet starts false.
	 */
	public static boolean dissolveCluster(AgConnection dbConn, int clusterID) 
		throws SQLException, IOException
	{
		Enumeration serverNames = getClusterServers(dbConn, clusterID);		
		PropertiesHelper clph = null;
		
		boolean bRet = false;
		MetaData clmeta;

		String serverName;
		while (serverNames.hasMoreElements()) 
		{
			serverName = (String) serverNames.nextElement();
			if (serverName.equalsIgnoreCase(s_SHARED))
				continue;

			// The name was read from the cluster's own rows, and encodeName gives the same result
			// when applied again, so this finds the existing row instead of creating one.
			clph  = getPropertiesHelper(dbConn, clusterID, serverName);

			if(clph != null)
			{
				clmeta = clph.getPropertiesMeta();
				// updateProperties issues an UPDATE only, so this step changes a row only when a
				// row with the same name already exists under ClusterID -1.
				bRet = updateProperties(dbConn, -1, serverName, clmeta);
				if (!bRet)
				{
					return bRet;
				}
			}

			bRet = deleteProperties(dbConn, clusterID, serverName);
			if (!bRet)
			{
				break;
			}

		}

		return bRet;
	}

		   			
	/**
	 * Turns a host[:port] name into the row key: a trailing ':80' is dropped, any other port is
	 * kept, and a name without ':' is returned as it is. For example, 'web:80' gives 'web' and
	 * 'web:8080' stays 'web:8080'. Applying it twice gives the same result, so names read back
	 * from the table look up the same row.
	 */
	private static String encodeName(String serverName)
	{
		if(s_SHARED.equals(serverName) || s_DEFAULT_PROPS.equals(serverName))
			return serverName;

		// lastIndexOf splits at the final colon, so only the text after it is treated as the port.
		int index = serverName.lastIndexOf(':');
		if(index != -1)
		{
			String portString = serverName.substring(index+1);
			serverName = serverName.substring(0,index);
			if (portString.equals("80"))
				return serverName;
			else
				return serverName+":"+portString;

		}

		return serverName;

	}

	/**
	 * Replaces any port on serverName before normalising: ('host:9000', 80) gives 'host', and
	 * ('host', 8080) gives 'host:8080'. _SHARED_ and _DEFAULTS_ pass through unchanged.
	 */
	private static String encodeName(String serverName, int port)
	{
		if(s_SHARED.equals(serverName) || s_DEFAULT_PROPS.equals(serverName))
			return serverName;
		int index = serverName.lastIndexOf(':');
		if(index != -1)
			serverName = serverName.substring(0,index);
	
		// Rebuilding 'host:port' and sending it through the one-argument form is what turns port
		// 80 into a bare host name.
		return encodeName(serverName + ":" + port);
	
	}

	/**
	 * This is the key used when writing rows. When props hold a Property named PROP_SRV_PORT_ADMIN
	 * whose value reads as an integer other than -1, that port replaces the one in serverName, but
	 * _SHARED_ and _DEFAULTS_ stay as they are. Otherwise the name's own port is kept. lookup()
	 * normalises with encodeName(String) alone and does not consult this port.
	 */
	private static String encodeName(String serverName, com.syrorio.rt.util.MetaData props)
	{
		MetaData portEntry = null;
		if(props != null)
		{
			portEntry = props.findChildIgnoreCase("Property", "Name", PROP_SRV_PORT_ADMIN);
		}
		if(portEntry != null)
		{
			// A Value of -1, or the -1 default that getIntValue is given, leads to the plain form
			// below.
			int port = portEntry.getIntValue("Value", -1);
			if(port != -1)
			{
				return encodeName(serverName, port);
			}
		}
		return encodeName(serverName);
	}

	public int getClusterID()
	{
		return m_clusterID;
	}

	/**
	 * Returns the cluster ID from AgClusterEnv only when AgServer lists serverName's host and port
	 * under it; otherwise returns -1. The name is split at its last ':', and without one the port
	 * defaults to 80. So 'web' is checked as host 'web' on port 80, and 'web:8080' as host 'web'
	 * on port 8080.
	 */
	public static int getClusterID(AgConnection dbConn, String serverName) 
		throws SQLException
	{
		PreparedStatement dbstmt = null;
		ResultSet rs = null;
		int clusterID = -1;


		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_SELECT_CLUSTER_ENV);
			rs = dbstmt.executeQuery();

			if (rs.next())
			{
				// Only the first row is used. An empty AgClusterEnv leaves -1, and the AgServer
				// query is then skipped.
				clusterID = rs.getInt(1);
			}
		}
		finally
		{
			if (rs != null)   
				rs.close();

			if (dbstmt != null) 
				dbstmt.close(); 
		}

		//If the cluster id is not a valid one, there is no sense
		//looking at the AgServer table to get the cluster id.
		if(clusterID == -1)
			return clusterID;

		boolean found = false;
		String serverHost = serverName;
		String serverPort = "80";
		
		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_SELECT_SERVER);
			dbstmt.setInt(1, clusterID);
            
			int index = serverName.lastIndexOf(':');
			if(index != -1)
			{
				serverHost = serverName.substring(0,index);
				serverPort = serverName.substring(index+1, serverName.length());
			}

			dbstmt.setString(2, serverHost);
			// A port that is not a decimal integer makes parseInt throw NumberFormatException. It
			// is not among the declared exceptions and propagates after the finally block closes
			// the statement.
			int port = Integer.parseInt(serverPort);
			dbstmt.setInt(3, port);
            
			rs = dbstmt.executeQuery();
			if(rs.next())
			{
				found = true;
			}
            
		}
		finally
		{
			if (rs != null)   
				rs.close();

			if (dbstmt != null) 
				dbstmt.close(); 
		}

		if(found)
			return clusterID;

		return -1;
	}

	/**
	 * Returns the cluster's _SHARED_ helper, creating that row from the defaults if needed.
	 * Returns null when serverName is not registered in a cluster.
	 */
	public static PropertiesHelper getClusterPropertiesHelper(AgConnection dbConn, String serverName)
		throws SQLException, IOException
	{
		int clusterID = getClusterID(dbConn, serverName);
		if(clusterID != -1)
			return getPropertiesHelper(dbConn, clusterID, s_SHARED);
		return null;
	}

	/**
	 * Filters this helper's tree down to the cluster-wide names, with an ORB key added when it is
	 * missing.
	 */
	public com.syrorio.rt.util.MetaData getClusterPropertiesMeta()
	{
		return getClusterPropsMeta(m_properties);
	}

	/**
	 * Lists the overridable names, then the shared names, then PROP_ORBKEY in the last slot. With
	 * 8 and 34 entries, the array has 43 slots, and i reaches 42 after both loops, which is where
	 * the ORB key goes.
	 */
	protected static String[] getClusterPropertyNames()
	{
		int i = 0;
        String[] retProps = new String[g_overridablePropNames.length+g_sharedPropNames.length+1];
        for(i=0;i<g_overridablePropNames.length;i++)
            retProps[i] = g_overridablePropNames[i];
        for(int j=0;j<g_sharedPropNames.length;j++,i++)
            retProps[i] = g_sharedPropNames[j];

		retProps[i] = PROP_ORBKEY;

		return retProps;
	}


	/**
	 * Returns a new tree holding the cluster-wide subset of inProps; getPropsMeta only reads
	 * inProps. checkOrbKey then appends a default ORB key when inProps had none, so the result
	 * always carries one.
	 */
	public static com.syrorio.rt.util.MetaData getClusterPropsMeta(com.syrorio.rt.util.MetaData inProps)
	{
		com.syrorio.rt.util.MetaData retMeta = getPropsMeta(getClusterPropertyNames(),inProps);

		return checkOrbKey(retMeta);
	}


	public com.syrorio.rt.util.MetaData getClusterServerPropertiesMeta()
	{
		return getClusterServerPropsMeta(m_properties);
	}

	/**
	 * Server names followed by the overridable names. This list has no ORB key, and
	 * getClusterServerPropsMeta adds none.
	 */
	protected static String[] getClusterServerPropertyNames()
	{
		int i = 0;
		int j = 0;
        String[] retProps = new String[g_serverPropNames.length+g_overridablePropNames.length];
        for(i=0;i<g_serverPropNames.length;i++)
            retProps[i] = g_serverPropNames[i];
        for(j=0;j<g_overridablePropNames.length;j++,i++)
            retProps[i] = g_overridablePropNames[j];

		return retProps;
	}


	public static com.syrorio.rt.util.MetaData getClusterServerPropsMeta(com.syrorio.rt.util.MetaData inProps)
	{
		com.syrorio.rt.util.MetaData retMeta = getPropsMeta(getClusterServerPropertyNames(),inProps);

		return retMeta;
	}


	/**
	 * Reads every ServerName of the cluster as stored, _SHARED_ included. The names are copied
	 * into a Vector before the statement closes, so the returned Enumeration does not depend on
	 * the result set.
	 */
	private static Enumeration getClusterServers(AgConnection dbConn, int clusterID)
		 throws SQLException 
	{
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		Vector serverNames = new Vector();
		String serverName = null;

		try
		{
			dbStmt = ((AgUserConnection)dbConn).prepareStatement(s_QUERY_SERVER_NAMES);
			dbStmt.setInt(1, clusterID);			
			rs = dbStmt.executeQuery();

			while (rs.next())
			{
				serverName = rs.getString(1);
				serverNames.addElement(serverName);
			}
		} 
		finally
		{
			if (rs != null)   
				rs.close();

			if (dbStmt != null) 
				dbStmt.close(); 
		}
		return serverNames.elements();
	}

	/**
	 * propName must carry the 'http-server.' prefix, which is cut off by length. The matching
	 * Property's DBPROPERTY child is chosen by _DbName, or by sDBName when sysdb is true. The
	 * child's Value (sValue for sysdb) is returned when it is non-empty; otherwise the Property's
	 * own Value is returned. For example, Value '5' with a child {_DbName=orders, Value=''}
	 * returns '5' for 'orders'.
	 */
	public String getDBProperty(String propName, String dbname, boolean sysdb) 
	{
		int index = s_cmdid.length();
		// A propName shorter than the 12-character prefix makes substring throw
		// StringIndexOutOfBoundsException.
		String property = propName.substring(index, propName.length());

		MetaData serverMeta = null;
	
		serverMeta = m_properties.findChildIgnoreCase("Property", "Name", property);
		if(serverMeta == null)
			return null;

		MetaData dbMeta = null;
		if (!sysdb)
			dbMeta = serverMeta.findChildIgnoreCase("DBPROPERTY", "_DbName", dbname);
		else
			dbMeta = serverMeta.findChildIgnoreCase("DBPROPERTY", "sDBName", dbname);

		String serverDefault = serverMeta.getStringValue("Value");
		String dbDefault = null;

		// With no matching child, the sysdb and the non-sysdb case both fall back to the
		// server-wide value.
		if (dbMeta == null && !sysdb)
		{
			return serverDefault;
		}
		else if (dbMeta == null && sysdb)
		{
			return serverDefault;
		}
		else if (!sysdb)
		{
			dbDefault =	dbMeta.getStringValue("Value");
			if ((dbDefault == null) || (dbDefault.equals("")))
				return serverDefault;
			else
				return dbDefault;
		}
		else
		{
			dbDefault =	dbMeta.getStringValue("sValue");
			if((dbDefault == null) || (dbDefault.equals("")))
				return serverDefault;
			else
				return dbDefault;

		}
	}
	
		
	public Timestamp getDateCreated()
	{
		return m_dateCreated;
	}


	public Timestamp getDateModified()
	{
		return m_dateModified;
	}

	/**
	 * Reads the _DEFAULTS_ row (ClusterID -1) whatever clusterID is given; serverName only tells
	 * whether the caller is the _SHARED_ entry. For a clustered, non-shared server, the
	 * cluster-wide values from the _SHARED_ row are then written over the defaults. When clusterID
	 * is -1 or the name is _SHARED_, the result is null if there is no defaults row or its BLOB is
	 * empty.
	 */
	public static com.syrorio.rt.util.MetaData getDefaultProperties(AgConnection dbConn, int clusterID, String serverName)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		ResultSet rs = null;
		InputStream in = null;
		MetaData tempProps = null;

		int size = 0;

		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_SELECT_PROPS);
			dbstmt.setInt(1, -1);			
			dbstmt.setString(2, s_DEFAULT_PROPS);

			rs = dbstmt.executeQuery();

			if (rs.next())
			{
				size = rs.getInt(1);			
				in = rs.getBinaryStream(2);

				if (!rs.wasNull()  && size > 0) 
				{	
					// roundUp makes the buffer larger than the stored size: 5000 gives 8192, and
					// any size from 61440 up gives the 65536 cap.
					int bufLen = roundUp(size, 4096);
					ByteBuffer bytebuf = new ByteBuffer(in, bufLen);
					ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);					
					tempProps = MetaDataParser.fromStreamNE(bin);
				}

				if (in != null)
					in.close();
			}

		}
		finally
		{
			//close everything no matter what
			if (rs != null)   
				rs.close();

			if (dbstmt != null) 
				dbstmt.close();
		}

		//No need to merge cluster props outside a cluster or for the shared entry.
		if (clusterID == -1 || serverName.equalsIgnoreCase(s_SHARED))
			return tempProps;
		
		// This does not recurse endlessly. When the _SHARED_ row is missing, getPropertiesHelper
		// calls this method with s_SHARED, which returns at the check above before reaching this
		// line.
		PropertiesHelper ph = getPropertiesHelper(dbConn, clusterID, s_SHARED);
		
		if(ph != null)
		{
			com.syrorio.rt.util.MetaData props = ph.getPropertiesMeta();
			com.syrorio.rt.util.MetaData clusterProps = getClusterPropsMeta(props);
			// Cluster values overwrite defaults with the same name and are appended when the
			// defaults lack them; the defaults tree is changed in place.
			tempProps = mergeProperties(clusterProps, tempProps);
		}

		return tempProps;
	}

	/**
	 * Unlike getPropertiesHelper, this never inserts a row; it returns null when the encoded name
	 * has no row under clusterID.
	 */
	public static PropertiesHelper getExistingPropertiesHelper(AgConnection dbConn, int clusterID, String serverName)
		throws SQLException, IOException
	{
		PropertiesHelper oh = null;

		oh = lookup(dbConn, clusterID, serverName);

		return oh;

	}

	public String getHelperName()
	{
		return getClass().getName();
	}


	/**
	 * Same names that isLocalProperty tests against.
	 */
	public static String[] getLocalPropNames()
	{
		return StringMisc.clone(g_allLocalPropNames);
	}

	public static String[] getMasterInitPropNames()
	{
		return StringMisc.clone(g_masterInitPropNames);
	}


	/**
	 * Returns the system properties overlaid with every stored Property under the 'http-server.'
	 * prefix. For example, Name 'com.syrorio.srv.port' becomes 'http-server.com.sssw.srv.port'.
	 * Per-database children are not included.
	 */
	public DaemonProperties getProperties()
	{
		// Stored values are set over the process's system properties, so a stored key wins over a
		// system property with the same prefixed name.
		DaemonProperties props = new DaemonProperties(System.getProperties());
		MetaData meta = null;
		String type = null;
		String propName = null;
		String propValue = null;

		for (meta = m_properties.getFirstChild(); meta != null;
				meta = meta.getNextMetaData()) 
		{
			type = meta.getType();
			if (type.equalsIgnoreCase("Property"))
			{
				propName = s_cmdid + meta.getStringValue("Name");
				propValue = meta.getStringValue("Value");
				props.setProperty(propName,propValue);
			}
		}

		return props;
	}

	/**
	 * Returns the stored row when one exists. Otherwise it builds a tree, inserts it under
	 * clusterID and the name, and returns a helper for it, so the result is non-null unless an
	 * exception is thrown. The new tree is the defaults row with cluster-wide values on top. If
	 * the same name has a standalone row (ClusterID -1), that row's tree is kept instead, and only
	 * the cluster-wide names from the new tree are written over it.
	 */
	public static PropertiesHelper getPropertiesHelper(AgConnection dbConn, int clusterID, String serverName) 
		throws SQLException, IOException
	{
		PropertiesHelper oh = null;
				
		oh = lookup(dbConn, clusterID, serverName);
		if (oh != null)
			return oh;

		com.syrorio.rt.util.MetaData newProps = getDefaultProperties(dbConn, clusterID, serverName);

		// If there is old config props stored under this servername
		// keep it and merge with the defaults.
		PropertiesHelper stdoh = lookup(dbConn, -1, serverName);
		if(stdoh != null)
		{
			com.syrorio.rt.util.MetaData clusterProps = getClusterPropsMeta(newProps);
			newProps = mergeProperties(clusterProps, stdoh.getPropertiesMeta());
		}
		

		Timestamp dateCreated = DBMisc.getTimeStamp(null);
		
		// insertProperties builds the row key with encodeName(String, MetaData). The helper below
		// keeps serverName unencoded, and its later writes encode it the same way again.
		insertProperties(dbConn, clusterID, serverName, dateCreated, newProps);

		// DateModified is null because the row has only just been inserted.
		oh = new PropertiesHelper(clusterID, serverName, newProps, dateCreated, null);

		return oh;

	}


	/**
	 * The cluster comes from getClusterID, so an unregistered server gets or creates a standalone
	 * (-1) row.
	 */
	public static PropertiesHelper getPropertiesHelper(AgConnection dbConn, String serverName) 
		throws SQLException, IOException
	{
		int clusterID = getClusterID(dbConn, serverName);
		return getPropertiesHelper(dbConn, clusterID, serverName);
	}

	/**
	 * Finds a row under the given name or, failing that, under the same host without a port. A row
	 * found the second way is copied under the given name before getPropertiesHelper returns it.
	 * For 'web:8080' with only a 'web' row stored, the 'web' tree is inserted as 'web:8080'. For a
	 * name without a port, both lookups are the same, and the defaults path creates the row.
	 */
	public static PropertiesHelper getPropertiesHelperMigrate(AgConnection dbConn, String serverName) 
		throws SQLException, IOException
	{
		int clusterID = getClusterID(dbConn, serverName);
		PropertiesHelper oh = getExistingPropertiesHelper(dbConn, clusterID, serverName);
		if(oh != null)
			return oh;

		String encodeServerName = encodeName(serverName, 80);
		oh = getExistingPropertiesHelper(dbConn, clusterID, encodeServerName);
		if(oh != null)
		{
			com.syrorio.rt.util.MetaData props = oh.getPropertiesMeta();
			Timestamp dateCreated = DBMisc.getTimeStamp(null);
			insertProperties(dbConn, clusterID, serverName, dateCreated, props);
		}
		return getPropertiesHelper(dbConn, clusterID, serverName);
	}


	/**
	 * Callers pass the clone, not m_properties, on to mergeProperties and the write methods.
	 */
	public com.syrorio.rt.util.MetaData getPropertiesMeta()
	{
		return (MetaData)m_properties.clone();
	}

	/**
	 * Builds a new tree with one Property for each listed name found in inProps, matched in any
	 * case but written with the listed spelling. Each entry carries only the Value; DBPROPERTY
	 * children are not copied.
	 */
	protected static com.syrorio.rt.util.MetaData getPropsMeta(String[] propNames, com.syrorio.rt.util.MetaData inProps) 
	{
		com.syrorio.rt.util.MetaData retMeta = new com.syrorio.rt.util.MetaData();
		com.syrorio.rt.util.MetaData childProp = null;
		String value = null;
		

		// The output follows the order of propNames, not the order of inProps.
		for (int i=0;i<propNames.length; i++)
		{
			childProp = inProps.findChildIgnoreCase("Property", "Name", propNames[i]);
			if( childProp != null)
			{		
				com.syrorio.rt.util.MetaData child = retMeta.addChild();
				value = childProp.getStringValue("Value");
				child.setType("Property");
				child.setValue("Name",propNames[i]);
				child.setValue("Value",value);
			}
		}

		// Every property whose name starts with 'com.syrorio.srv.LDAP' is copied whatever propNames
		// holds, and the test is case-sensitive. LDAPServers is left out of this pass, so it
		// appears only when propNames lists it, as the shared names do.
		String property;
		MetaData meta = null;
		for(meta = inProps.getFirstChild(); meta != null; meta = meta.getNextMetaData())
		{
			// Every direct child is read here whatever its type. Apart from LDAPServers, no name
			// in the two cluster lists starts with the LDAP prefix, so for those callers the two
			// passes never add the same name twice.
			property = meta.getStringValue("Name");
			if(property.startsWith("com.syrorio.srv.LDAP") 
				&& !property.equalsIgnoreCase("com.syrorio.srv.LDAPServers"))
			{
				value = meta.getStringValue("Value");
				com.syrorio.rt.util.MetaData child = retMeta.addChild();
				child.setType("Property");
				child.setValue("Name",property);
				child.setValue("Value",value);
			}
		}

		return retMeta;
	}

	/**
	 * Returns the shared (cluster-wide) names.
	 */
	protected static String [] getReadOnlyPropertyNames()
	{
		return StringMisc.clone(g_sharedPropNames);
	}

	public String getServerName()
	{
		return m_serverName;
	}
	
	/**
	 * Inserts one row and returns what checkInsertRowCount makes of the row count. The key comes
	 * from encodeName(serverName, propsMeta): 'web:80' is written as 'web:9090' when the tree
	 * stores an admin port of 9090, and as 'web' without one. A null propsMeta stores size 0 and a
	 * NULL BLOB.
	 */
	public static boolean insertProperties(AgConnection dbConn, int clusterID, String serverName, 
								Timestamp dateCreated, com.syrorio.rt.util.MetaData propsMeta)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		int size = 0;

		serverName = encodeName(serverName, propsMeta);
		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_INSERT_PROPS);
			dbstmt.setInt(1, clusterID);			
			dbstmt.setString(2, serverName);		
			dbstmt.setTimestamp(3, dateCreated);

			if (propsMeta == null)
			{
				dbstmt.setInt(4, size);
				dbstmt.setNull(5, Types.LONGVARBINARY);
			}
			else
			{
				// The whole tree is serialized at once, and PropertiesSize records the byte count
				// that readers use to size their buffer.
				ByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(propsMeta,null,0);				
				ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
				size = bin.size();
				dbstmt.setInt(4, size);
				dbstmt.setBinaryStream(5, bin, size);
			}

			int rc = dbstmt.executeUpdate();
			return(dbConn.checkInsertRowCount(rc));
		}
		finally
		{
			if (dbstmt != null)
				dbstmt.close(); 
		}
	}		

	/**
	 * Exact, case-sensitive match against g_allLocalPropNames, given without the 'http-server.'
	 * prefix.
	 */
	public static boolean isLocalProperty(String propName)
	{
		if (g_localpropNames.contains(propName))
			return true;
		return false;

	}


	/**
	 * Reads the row for clusterID and the name normalised by encodeName(String). Returns null when
	 * there is no row, and a helper with a null tree when the BLOB is NULL or of size 0. The
	 * helper carries the encoded name and both of the row's timestamps.
	 */
	public static PropertiesHelper lookup(AgConnection dbConn, int clusterID, String serverName) 
		throws SQLException, IOException
	{
		PropertiesHelper oh = null;
		PreparedStatement dbstmt = null;
		ResultSet rs = null;
		InputStream in = null;
		MetaData propsMeta = null;

		int size = 0;
		
		serverName = encodeName(serverName);
		
		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_SELECT_PROPS);
			dbstmt.setInt(1, clusterID);
			dbstmt.setString(2, serverName);
			rs = dbstmt.executeQuery();
			boolean rowPresent = rs.next();

			if (rowPresent)
			{
				size = rs.getInt(1);			
				in = rs.getBinaryStream(2);
				if (!rs.wasNull() && size > 0)
				{
					// Same rounded buffer size as in getDefaultProperties.
					int bufLen = roundUp(size, 4096);

					ByteBuffer bytebuf = new ByteBuffer(in, bufLen);
					ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
					propsMeta = MetaDataParser.fromStreamNE(bin);									
				}

				if (in != null)
					in.close();

				Timestamp dateCreated = rs.getTimestamp(3);
				Timestamp dateModified = rs.getTimestamp(4);
				oh = new PropertiesHelper(clusterID, serverName, propsMeta, dateCreated, dateModified);
			}
		} 
		finally
		{
			//close everything no matter what
			if (rs != null)   
				rs.close();

			if (dbstmt != null) 
				dbstmt.close();
		}


		return oh;		
	}

	/**
	 * The cluster comes from getClusterID, so an unregistered name is looked up under -1.
	 */
	public static PropertiesHelper lookup(AgConnection dbConn, String serverName) 
		throws SQLException, IOException
	{
		int clusterID = getClusterID(dbConn, serverName);

		return lookup(dbConn, clusterID, serverName);
	}

	/**
	 * Command-line export. parseArgs fills the static settings and exits on bad input, and
	 * AgDBMSPlatformMgr is initialised with platforms.dbl from the properties file's directory.
	 * The server's tree is then fetched, creating the row from the defaults if it is absent, and
	 * written to the output file. Exit codes 5 and 6 mark a missing helper or tree. Any exception
	 * prints a message, and main returns without calling System.exit.
	 */
	public static void main(String[] args)
	{
		int flags = 64 * 1024;
		AgConnection dbConn = null;
		

		parseArgs(args);						
			
		String resourcesDir = null;
		
		String fileSep = File.separator;
		// The resources directory is everything before the last separator in the -p path.
		int idx = g_propsFile.lastIndexOf(fileSep);
		if (idx != -1)
		{
			resourcesDir = g_propsFile.substring(0, idx);
		}
		String platforms = resourcesDir + fileSep + "platforms.dbl";
		AgDBMSPlatformMgr.initialize(platforms);
		
		try
		{
			// Connects to the master database named in the properties file, using the default or
			// -U/-P login.
			dbEnv env = dbEnv.create(g_masterdb, g_user, g_passwd, g_ldsKey, g_jdbcURL, g_dbDriver, null);
			dbConn = AgConnectionFactory.create(env, false);
			
			// getPropertiesHelper inserts a row when none exists, so running this tool can add a
			// row to AgProperties.
			PropertiesHelper ph = PropertiesHelper.getPropertiesHelper(dbConn, g_clusterID, g_server);
			if(ph == null)
			{
				vdp("AgProperties table does not contain properties for " + g_server + 
					" and ClusterID " + g_clusterID);
				System.exit(5);
			}
				
			MetaData meta = ph.getPropertiesMeta();
			if(meta == null)
			{
				vdp("error getting properties for " + g_server + " and ClusterID " + g_clusterID);
				System.exit(6);			
			}

			if (g_outputFile == null)
			{
				g_outputFile = g_server + ".props";
			}

			// flags is passed to MetaDataStreamer.toFile unchanged.
			MetaDataStreamer.toFile(meta, g_outputFile, null, flags);
			((AgUserConnection)dbConn).close();
		}
		catch(Exception e)
		{
			vdp("failed to get Properties from AgProperties table");						
		}
	}


	/**
	 * Writes each Property of srcMeta into destMeta. A dest child with the same Name in any case
	 * gets the source Value; otherwise a new Property is appended. destMeta is changed in place
	 * and returned, so source values win: src {a=1, b=2} into dest {A=9, c=3} gives {A=1, c=3,
	 * b=2}. Only Value is replaced, so the dest entry's DBPROPERTY children stay, and the source's
	 * are not copied.
	 */
	private static com.syrorio.rt.util.MetaData mergeProperties(com.syrorio.rt.util.MetaData srcMeta,
															 com.syrorio.rt.util.MetaData destMeta)
	{
		MetaData srcChild = null;
		MetaData destChild = null;
		
		String type = null;
		String srcPropName = null;
		String propName = null;
		String srcPropValue = null;
		boolean modified = false;
		
		for(srcChild = srcMeta.getFirstChild(); srcChild != null; srcChild = srcChild.getNextMetaData())
		{
			type = srcChild.getType();
			if (type.equalsIgnoreCase("Property"))
			{
				srcPropName = srcChild.getStringValue("Name");
				srcPropValue = srcChild.getStringValue("Value");

				// The dest scan checks the Name of every child, not only Property children, and
				// break means only the first dest child with that name is updated.
				for(destChild = destMeta.getFirstChild(); destChild != null; destChild = destChild.getNextMetaData())
				{
					propName = destChild.getStringValue("Name");
					if (propName.equalsIgnoreCase(srcPropName))
					{
						destChild.setValue("Value", srcPropValue);
						modified = true;
						break;
					}
				}

				if(modified == false)
				{
					MetaData newChild = destMeta.addChild();
					newChild.setType("Property");
					newChild.setValue("Name", srcPropName);
					newChild.setValue("Value", srcPropValue);
				}
				// Reset so that the next source property starts as not found.
				modified = false;
			}

		}
		
		return destMeta;
	}


	/*
	 * Adds the local properties found in the passed in properties
	 * (read from the httpd.props) to the stored properties.
	 */
	public static com.syrorio.rt.util.MetaData mergeStoredAndLocalProperties(com.syrorio.rt.util.MetaData storedMeta, DaemonProperties props)
	{	
		String propName;
		String propValue;
		String fullPropName;
		MetaData child = null;
		for (int i=0;i<g_localPropNames.length;i++)
		{
			propName = g_localPropNames[i];
			fullPropName = s_cmdid + propName;
			propValue = (String) props.get(fullPropName);
			if (propValue != null)
			{
				child = storedMeta.addChild();
				child.setType("Property");
				child.setValue("Name",propName);
				child.setValue("Value",propValue);
			}
		}
 
		return storedMeta;

	}

	/*
	 * Copies the local and overridable properties found in the passed in
	 * properties (read from the httpd.props) into the stored properties.
	 */
	public static DaemonProperties mergeStoredAndLocalProperties(DaemonProperties storedProps, DaemonProperties props)
	{
		String propName;
		String propValue;
		String fullPropName;

		for (int i=0;i<g_allLocalPropNames.length;i++)
		{
			propName = g_allLocalPropNames[i];
			fullPropName = s_cmdid + propName;
			propValue = (String) props.get(fullPropName);
			if(propValue != null)
			{
				storedProps.put(fullPropName, propValue);
			}
		}

		for(int j=0;j<g_overridablePropNames.length;j++)
		{
			propName = g_overridablePropNames[j];
			fullPropName = s_cmdid + propName;
			propValue = (String) props.get(fullPropName);
			if(propValue != null)
			{
				storedProps.put(fullPropName, propValue);
			}
		}		
		return storedProps;
	}

	/**
	 * Reads the s, c, p, o, U and P switches with getSwitchString, and '?' prints usage. Then it
	 * loads the -p file and takes the master database name, JDBC URL, drivers and LDS key from its
	 * prefixed keys. It exits with code 0 after usage, 1 without a server, 2 without -p, 3 when
	 * the file is missing and 4 when the file cannot be loaded.
	 */
	static void parseArgs(String[] argv)
	{
		AgoCmdLine cmdline = AgoCmdLine.getCmdLine(argv, "?", "scpoUP");

		String str;							// temp variable.

		if((str = cmdline.getSwitchString('s')) != null)
		{
			g_server = str;
			vdp("-s=" + g_server);
		}

		if((str = cmdline.getSwitchString('c')) != null)
		{
			vdp("-c=" + str);
			// A non-numeric -c value makes parseInt throw NumberFormatException.
			g_clusterID = Integer.parseInt(str);
		}

		if ((str = cmdline.getSwitchString('p')) != null)
		{
			g_propsFile = str;
			vdp("-p=" + g_propsFile);
		}

		if ((str = cmdline.getSwitchString('o')) != null)
		{
			g_outputFile = str;
			vdp("-o=" + g_outputFile);
		}

		if((str = cmdline.getSwitchString('U')) != null)
		{
			g_user = str;
			vdp("-U=" + g_user);
		}

		if((str = cmdline.getSwitchString('P')) != null)
		{
			g_passwd = str;
			// Only a mask is printed for the password.
			vdp("-P=********");
		}

		if(cmdline.hasSwitch('?'))
		{
			vdp("Usage :\n" + 
				"\t-s <server>      - server\n" +
				"\t-c <clusterID>   - clusterID or null\n" +					
				"\t-p <httpd.props> - Location of the httpd.props file\n" +
				"\t-o <output file> - output file name and path\n" +						
				"\t-U <user>        - user account to login\n" + 
				"\t-P <password>    - pass word for user account");			
			System.exit(0);
		}


		// These checks run after all switches are read, so '-?' ends the process before any of
		// these errors is reported.
		if (g_server == null)
		{
			vdp("** Must specify server name");
			System.exit(1);			
		}

		if (g_propsFile == null)
		{
			vdp("** Must specify location of httpd.props file");
			System.exit(2);			
		}
		
		File file = new File(g_propsFile);
		if (!file.exists())
		{
			vdp("** Could not find httpd.props file : " + g_propsFile);
			System.exit(3);			
		}

		Properties theProps = null;

		try
		{
			theProps = new Properties();
			theProps.load(new FileInputStream(g_propsFile));			
		}
		catch(Exception e)
		{
			vdp("failed to find the httpd.props file");
			System.exit(4);			
		}

		g_masterdb = (String)theProps.get(s_cmdid + PROP_SILVERMASTER);
		vdp("master dbname is: " + g_masterdb);
		
		g_jdbcURL  = (String)theProps.get(s_cmdid + PROP_JDBCURL); 
		vdp("jdbcURL is: " + g_jdbcURL);
		
		g_jdbcDriver = (String)theProps.get(s_cmdid + PROP_JDBCDRIVER);
		vdp("jdbcDriver is: " + g_jdbcDriver);
		
		g_dbDriver = (String)theProps.get(s_cmdid + PROP_DBDRIVER);
		vdp("dbDriver is: " + g_dbDriver);
		
		g_ldsKey = (String)theProps.get(s_cmdid + PROP_LDSKEY);
		vdp("LDSKey is: " + g_ldsKey);

	} 

	/**
	 * Clears the per-database connection-count overrides on one server's row by calling the
	 * instance method with all four flags set. If the row is absent, getPropertiesHelper creates
	 * it first from the defaults.
	 */
	public static boolean resetDBProperties(AgConnection dbConn, int clusterID, String serverName, String dbName, String sdbName)
		throws SQLException, IOException
	{
		PropertiesHelper ph = getPropertiesHelper(dbConn, clusterID, serverName);
		if (ph != null)
			return ph.resetDBProperties(dbConn, true, true, true, true, dbName, sdbName);

		return false;
	}

	/**
	 * Runs the reset above for every row in AgProperties, _DEFAULTS_ and _SHARED_ included, and
	 * stops at the first false. The rows are read into two parallel vectors, and the statement is
	 * closed before any row is rewritten. An empty table returns false.
	 */
	public static boolean resetDBProperties(AgConnection dbConn, String dbName, String sdbName)
		throws SQLException, IOException
	{
		boolean bRet = false;
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		Vector serverNames = new Vector();
		Vector clusterIDs = new Vector();
		

		String serverName = null;
		Integer clusterID = null;

		try
		{
			dbStmt = ((AgUserConnection)dbConn).prepareStatement(s_QUERY_ALL_SERVERS_AND_CLUSTERS);			
			rs = dbStmt.executeQuery();

			while (rs.next())
			{
				clusterIDs.addElement(new Integer(rs.getInt(1)));
				serverNames.addElement(rs.getString(2));
			}
		} 
		finally
		{
			if (rs != null)   
				rs.close();

			if (dbStmt != null) 
				dbStmt.close(); 
		}	

		for(int i=0; i<serverNames.size(); i++)
		{
			serverName = (String) serverNames.elementAt(i);
			clusterID  = (Integer) clusterIDs.elementAt(i);

			bRet = resetDBProperties(dbConn, clusterID.intValue(), serverName, dbName, sdbName);
			if (!bRet)
			{
				break;
			}
		}

		return bRet;
	}

	/**
	 * Chooses which overrides to clear. With dbname and sdbname both null, every DBPROPERTY child
	 * of the min and max connection properties is cleared: sysmin and sysmax clear the sDBName
	 * part, min and max the Value. With sdbname set, only the child for dbname is touched; with
	 * only dbname, only its Value is cleared. Steps run in the order shown, and the first false is
	 * returned. With no flag set, the result is false.
	 */
	public boolean resetDBProperties(AgConnection dbConn, 
									 boolean min, boolean max, 
									 boolean sysmin, boolean sysmax,
										  String dbname, String sdbname)
		throws SQLException, IOException
	{
		boolean status = false;

		// When dbname is null but sdbname is set, the second branch runs, and its first enabled
		// step returns false because resetDBProperty needs a dbname.
		if ((dbname == null) && (sdbname == null))
		{
			if (sysmin)
			{
				status = resetDBProperty(dbConn, PROP_MINDBCONNS,true);
				if (!status)
				{
					return status;
				}
			}

			if (sysmax)
			{	
				status = resetDBProperty(dbConn, PROP_MAXDBCONNS,true);
				if (!status)
				{
					return status;				
				}
			}

			if (min)
			{
				status = resetDBProperty(dbConn, PROP_MINDBCONNS, false);

				if (!status)
				{
					return status;
				}
			}

			if (max)
			{
				status = resetDBProperty(dbConn, PROP_MAXDBCONNS, false);
				if (!status)
				{
					return status;				
				}
			}
		}
		else if (sdbname != null)
		{
			if (sysmin)
			{
				// Passing sdbname makes resetDBProperty clear the sDBName/sValue pair; the null
				// passed in the min and max steps clears Value instead.
				status = resetDBProperty(dbConn, PROP_MINDBCONNS, 
										dbname, sdbname);
				if (!status)
				{
					return status;
				}
			}

			if (sysmax)
			{	
				status = resetDBProperty(dbConn, PROP_MAXDBCONNS,
										dbname, sdbname);
				if (!status)
				{
					return status;				
				}
			}

			if (min)
			{
				status = resetDBProperty(dbConn, PROP_MINDBCONNS, dbname,
										  null);

				if (!status)
				{
					return status;
				}
			}

			if (max)
			{
				status = resetDBProperty(dbConn, PROP_MAXDBCONNS, dbname,
										  null);

				if (!status)
				{
					return status;				
				}
			}

		}
		else 
		{
			// Only dbname given: the sysmin and sysmax flags are not used in this branch.
			if (min)
			{
				status = resetDBProperty(dbConn, PROP_MINDBCONNS, dbname,
										  null);

				if (!status)
				{
					return status;
				}
			}

			if (max)
			{	
				status = resetDBProperty(dbConn, PROP_MAXDBCONNS, dbname, 
										  null);
				if (!status)
				{
					return status;				
				}
			}

		}
			
		return status;
	}

	/**
	 * Clears one side of the DBPROPERTY child whose _DbName equals dbname: sValue and sDBName when
	 * sdbname is non-null, otherwise Value. A child left with neither value is removed. property
	 * is the stored name without 'http-server.', unlike in setDBProperty. Returns false for a
	 * missing property, true without writing when no child matches, and otherwise the result of
	 * updateProperties.
	 */
	public boolean resetDBProperty(AgConnection dbConn, String property,
								   String dbname, String sdbname)
		throws SQLException, IOException
	{
		

		if ((property != null) && (dbname != null))
		{
			if (m_properties == null)
				return false;

		}
		else
		{
			return false;
		}

		MetaData serverMeta = null;
		serverMeta = m_properties.findChildIgnoreCase("Property", "Name",
												 property);
		if (serverMeta == null)
			return false;

		MetaData dbMeta = null;
		dbMeta = serverMeta.findChildIgnoreCase("DBPROPERTY", "_DbName",
											   dbname);
		if (dbMeta != null)
		{
			if (sdbname != null)
			{
				dbMeta.setValue("sValue",null);
				dbMeta.setValue("sDBName",null);
			}
			else
				dbMeta.setValue("Value",null);

			String dbval = dbMeta.getStringValue("Value");
			String sdbval = dbMeta.getStringValue("sValue");
			if (((dbval == null) || (dbval.equalsIgnoreCase(""))) &&
			   ((sdbval == null) || (sdbval.equalsIgnoreCase(""))))
			{
				dbMeta.setValue("_DbName",null);
				dbMeta.remove();
			}

			// The whole tree is rewritten, not just this property.
			return updateProperties(dbConn, m_clusterID, m_serverName, m_properties);
		}

		return true;
	}

	/**
	 * Clears Value, or sValue and sDBName when sysdb is true, on every DBPROPERTY child of
	 * property, removes any child left with neither value, then rewrites the row. Returns true
	 * without writing when the property has no children, and false when the property is missing.
	 */
	public boolean resetDBProperty(AgConnection dbConn, String property,
								   boolean sysdb)
		throws SQLException, IOException
	{
		if (property == null)
			return false;

		if (m_properties == null)
			return false;

		MetaData serverMeta = null;
		serverMeta = m_properties.findChildIgnoreCase("Property", "Name",
												 property);
		if (serverMeta == null)
			return false;

		MetaData dbMeta = serverMeta.getFirstChild();

		if (dbMeta == null)
			return true;

		MetaData tobeRemoved = null;
		String type = null;
		while(dbMeta != null)
		{
			type = dbMeta.getType();
			if (type.equalsIgnoreCase("DBPROPERTY"))
			{
				if (sysdb)
				{
					dbMeta.setValue("sValue",null);
					dbMeta.setValue("sDBName",null);
				}
				else
					dbMeta.setValue("Value",null);

				String dbval = dbMeta.getStringValue("Value");
				String sdbval = dbMeta.getStringValue("sValue");
				if (((dbval != null) && (!dbval.equalsIgnoreCase(""))) ||
					((sdbval != null) && (!sdbval.equalsIgnoreCase(""))))
					dbMeta = dbMeta.getNextMetaData();
				else
				{
					// The next sibling is read before remove(), so the walk does not rely on the
					// links of a node that has just been taken out.
					tobeRemoved = dbMeta;
					dbMeta =  dbMeta.getNextMetaData();
					tobeRemoved.remove();
				}
			}
			else
				dbMeta = dbMeta.getNextMetaData();
		}
		
		return updateProperties(dbConn, m_clusterID, m_serverName, m_properties);
	}
	


	/**
	 * Always moves to the next boundary, even from an exact multiple: 4096 gives 8192, 5000 gives
	 * 8192, and 70000 gives the 65536 cap.
	 */
	private static int roundUp(int val, int interval)
	{
		//Round up the value to the interval boundary.
		// 64k is the max buffer size for BLOB data specified schema.
		return Math.min((((val + interval)/interval)*interval),size64K);
	}
	
	
	/**
	 * Writes this helper's tree to its row, with the key from encodeName(m_serverName,
	 * m_properties). If the row has a tree, this helper's values are merged over the stored ones,
	 * stored names it lacks are kept, and the row is updated. Otherwise a row is inserted with the
	 * current time as DateCreated.
	 */
	public boolean save(AgConnection dbConn) 
		throws SQLException, IOException
	{
		String serverName = encodeName(m_serverName, m_properties);
		
		MetaData props = checkPropertiesExist(dbConn, m_clusterID, serverName);
		
		if(props != null)
		{
			// The stored tree is the destination, so in-memory values win and the DBPROPERTY
			// children of matching stored names remain.
			com.syrorio.rt.util.MetaData mergedProps = mergeProperties(m_properties, props);			
			// Then Calling update
			return updateProperties(dbConn, m_clusterID, m_serverName, mergedProps);
		}
		else
		{
			Timestamp dateCreated = DBMisc.getTimeStamp(null);		
			return insertProperties(dbConn, m_clusterID, m_serverName, dateCreated, m_properties);
		}
	}		



	/**
	 * Upserts this helper's row as save does, except that a new row is built from the defaults
	 * with this tree on top. After an update, but not after an insert, the same values are merged
	 * into every other server row of the cluster. It stops with false at the first failed write.
	 */
	public boolean saveClusterProperties(AgConnection dbConn)
		throws SQLException, IOException
	{
		com.syrorio.rt.util.MetaData existProps = null;
		com.syrorio.rt.util.MetaData defaultProps = null;
		com.syrorio.rt.util.MetaData mergedProps  = null;
		String serverName = null;
		
		try
		{
			serverName = encodeName(m_serverName, m_properties);
			
			existProps = checkPropertiesExist(dbConn, m_clusterID, serverName);
			// If the properties does not exist get default properties and place in
			//the db with cluster properties merged in.
			if(existProps == null)
			{
				// getDefaultProperties has already laid the cluster's shared values over the
				// defaults for a non-shared name before this tree goes on top.
				defaultProps = getDefaultProperties(dbConn, m_clusterID, m_serverName);
				mergedProps = mergeProperties(m_properties, defaultProps);								
				Timestamp dateCreated = DBMisc.getTimeStamp(null);		
				return insertProperties(dbConn, m_clusterID, m_serverName, dateCreated, mergedProps);
			}
			//Otherwise merge the new cluster properties with the existing ones for the server.			
			mergedProps = mergeProperties(m_properties, existProps);			
			boolean status = updateProperties(dbConn, m_clusterID, m_serverName, mergedProps);
			if(!status)
				return status;

			Enumeration serverNames = getClusterServers(dbConn, m_clusterID);
			Properties servProps = new Properties();
			if(serverNames != null)
			{
				while (serverNames.hasMoreElements())
				{				
					serverName = (String) serverNames.nextElement();
					if (serverName.equalsIgnoreCase(s_SHARED))
						continue;

					// The names come from the stored rows, so this finds existing rows. Each
					// server keeps its own values for names that this tree lacks.
					PropertiesHelper ph = getPropertiesHelper(dbConn,m_clusterID, serverName);
					if (ph != null)
					{
						MetaData servProps1 = ph.getPropertiesMeta();
						MetaData newProps = mergeProperties(m_properties,servProps1);
						// updateProperties encodes the name again, using the admin port in the
						// merged tree.
						if (!updateProperties(dbConn, m_clusterID, serverName, newProps))
						{
							return false;
						}
					}
				}
			}
		
			return true;
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(IOException ex)
		{
			throw ex;
		}

	}

	/**
	 * Same upsert as saveClusterProperties, without passing the values on to the cluster's other
	 * servers.
	 */
	public boolean saveClusterServerProperties(AgConnection dbConn)
		throws SQLException, IOException
	{
		com.syrorio.rt.util.MetaData existProps = null;
		com.syrorio.rt.util.MetaData defaultProps = null;
		com.syrorio.rt.util.MetaData mergedProps  = null;
		String serverName = null;
		
		try
		{
			serverName = encodeName(m_serverName, m_properties);
			
			existProps = checkPropertiesExist(dbConn, m_clusterID, serverName);
			// If the properties does not exist get default properties and place in
			//the db with cluster properties merged in.
			if(existProps == null)
			{
				defaultProps = getDefaultProperties(dbConn, m_clusterID, m_serverName);
				mergedProps = mergeProperties(m_properties, defaultProps);								
				Timestamp dateCreated = DBMisc.getTimeStamp(null);		
				return insertProperties(dbConn, m_clusterID, m_serverName, dateCreated, mergedProps);
			}
			//Otherwise merge the new cluster properties with the existing ones for the server.			
			mergedProps = mergeProperties(m_properties, existProps);			
			boolean status = updateProperties(dbConn, m_clusterID, m_serverName, mergedProps);
			if(!status)
				return status;
		
			return true;
		}
		catch(SQLException ex)
		{
			throw ex;
		}
		catch(IOException ex)
		{
			throw ex;
		}

	}


	/**
	 * Sets a per-database override under the Property named by propName minus its 'http-server.'
	 * prefix. A new DBPROPERTY child for dbname takes value, or the server-wide Value when value
	 * is null; an existing child takes value as given, null included. When sdbname is non-null,
	 * sDBName and sValue are set too. Returns false when propName, dbname or the Property is
	 * missing or the write throws; otherwise returns true, whatever updateProperties returns.
	 */
	public boolean setDBProperty(AgConnection dbConn, 
								 String propName, 
									  String dbname, String value, 
									  String sdbname, String svalue)
	{
		if ((propName != null) && (dbname != null))
		{
			if (m_properties == null)
				return false;

		}
		else
		{
			return false;
		}

		int index = s_cmdid.length();
		// Cut by length, as in getDBProperty. A shorter propName throws
		// StringIndexOutOfBoundsException, which is raised outside the try below.
		String property = propName.substring(index, propName.length());

		MetaData serverMeta = null;
		serverMeta = m_properties.findChildIgnoreCase("Property", "Name",
													  property);
		if (serverMeta == null)
			return false;

		MetaData dbMeta = null;
		dbMeta = serverMeta.findChildIgnoreCase("DBPROPERTY", "_DbName",
											   dbname);
		if (dbMeta == null)
		{
			// A new child is appended under the Property, so per-database entries sit below the
			// server-wide value in the tree.
			dbMeta = serverMeta.addChild();
			dbMeta.setType("DBPROPERTY");
			dbMeta.setValue("_DbName",dbname);
			if (value != null)
				dbMeta.setValue("Value", value);
			else
			{
				String serverValue = serverMeta.getStringValue("Value");				
				dbMeta.setValue("Value", serverValue);
			}

			if (sdbname != null)
			{
				dbMeta.setValue("sDBName", sdbname);
				dbMeta.setValue("sValue", svalue);
			}
		}
		else
		{
			dbMeta.setValue("Value", value);
			if (sdbname != null)
			{
				dbMeta.setValue("sDBName", sdbname);
				dbMeta.setValue("sValue", svalue);
			}
		}

		// Any exception from the write is turned into a false return.
		try
		{
			updateProperties(dbConn, m_clusterID, m_serverName, m_properties);
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Builds a tree from a Properties object. The first 12 characters of each key are removed
	 * whatever they are. The rest is kept when it is a registered name, or an LDAP name with a
	 * registered prefix. For 'http-server.com.syrorio.srv.minDBConnections', the stored Name is
	 * 'com.syrorio.srv.minDBConnections'.
	 */
	private com.syrorio.rt.util.MetaData toMeta(Properties props)
	{
		com.syrorio.rt.util.MetaData propsMeta = new com.syrorio.rt.util.MetaData();
		com.syrorio.rt.util.MetaData meta = null;
		String propValue = null;
		String propName = null;
		int index = s_cmdid.length();
		int idx;

		Enumeration e = props.propertyNames();
		while (e.hasMoreElements())
		{
			propName = (String) e.nextElement();
			// Keys of 12 characters or fewer are skipped.
			if (index < propName.length())
			{
				String property = propName.substring(index);
				if (!g_propNames.contains(property))
				{
					// Other LDAP properties are kept when they carry a known prefix
					if (!property.startsWith("com.syrorio.srv.LDAP"))
						continue;

					// An unregistered LDAP name is kept only when two conditions hold: the text up
					// to the first '.' after 'com.syrorio.srv.LDAP' is a registered prefix, and
					// something follows that dot. 'com.syrorio.srv.LDAPUserDN.x' is kept via
					// 'com.syrorio.srv.LDAPUserDN.'. 'com.syrorio.srv.LDAPUserDN.' on its own and
					// 'com.syrorio.srv.LDAPFoo.x' are skipped.
					idx = property.indexOf('.',"com.syrorio.srv.LDAP".length());
					if ((idx == -1) || (idx == property.length()-1) ||
						(!g_propNames.contains(
							property.substring(0,idx+1))))
						continue;
				}
					
				propValue = (String) props.get(propName);
				// Create a new Property record
				meta = propsMeta.addChild();
				meta.setType("Property");
				meta.setValue("Name",property);
				meta.setValue("Value",propValue);
			}
		}
		return propsMeta;
	}

	/**
	 * Rewrites the row's BLOB and PropertiesSize and sets DateModified to now; DateCreated stays.
	 * The key is built with encodeName(serverName, propsMeta), so an admin port in the tree
	 * decides which row is hit. A null propsMeta writes size 0 and a NULL BLOB. Returns what
	 * checkUpdateRowCount makes of the row count; no row is inserted when none matches.
	 */
	public static boolean updateProperties(AgConnection dbConn, int clusterID, String serverName, 
								com.syrorio.rt.util.MetaData propsMeta)
		throws SQLException, IOException
	{
		PreparedStatement dbstmt = null;
		int size = 0;
		serverName = encodeName(serverName, propsMeta);
		try
		{
			dbstmt = ((AgUserConnection)dbConn).prepareStatement(s_UPDATE_PROPS);
			if (propsMeta != null)
			{
				// The size is taken from the serialized stream, so PropertiesSize equals the
				// length given to setBinaryStream.
				ByteBuffer bytebuf = MetaDataStreamer.toByteBuffer(propsMeta,null,0);				
				ByteBufferInputStream bin = new ByteBufferInputStream(bytebuf);
				size = bin.size();
				
				dbstmt.setInt(1, size);
				dbstmt.setBinaryStream(2, bin, size);
			}
			else
			{
				dbstmt.setInt(1, size);
				dbstmt.setNull(2, Types.LONGVARBINARY);
			}

			Timestamp dateModified = DBMisc.getTimeStamp(null); 
			dbstmt.setTimestamp(3, dateModified);
			dbstmt.setInt(4, clusterID);		
			dbstmt.setString(5, serverName);
			
			int rc = dbstmt.executeUpdate();
			return(dbConn.checkUpdateRowCount(rc));
		}
		finally
		{
			if (dbstmt != null)
				dbstmt.close(); 
		}
	}		

	/**
	 * Changes the Value of one existing Property in the stored row and rewrites the row, so this
	 * method never adds a property. serverName is used as stored, without encoding, for the read.
	 */
	private static boolean updateProperty(AgConnection dbConn, int clusterID, String serverName, 
												String propName, String propValue)
		throws SQLException, IOException
	{
		boolean bRet = false;
		// checkPropertiesExist returns null both for a missing row and for a row with an empty
		// BLOB, and either case ends in false here, as does a missing Property.
		com.syrorio.rt.util.MetaData meta = checkPropertiesExist(dbConn, clusterID, serverName);
		if(meta != null)
		{
			com.syrorio.rt.util.MetaData metaProp = meta.findChildIgnoreCase("Property", "Name", propName);
			if(metaProp != null)
			{
				metaProp.setValue("Value", propValue);
				bRet = updateProperties(dbConn, clusterID, serverName, meta);
			}
		}

		return bRet;
	}

	/**
	 * Sets one property on every row that already holds it, skipping _DEFAULTS_ unless
	 * bServerDefault is true. Rows are read into vectors and the statement is closed first. The
	 * loop stops at the first row whose update fails or that lacks the property. bRet turns true
	 * once any row is read, so a table holding only _DEFAULTS_ with bServerDefault false returns
	 * true with no write, and an empty table returns false.
	 */
	public static boolean updatePropertyAll(AgConnection dbConn, String propName, String propValue, boolean bServerDefault)
		throws SQLException, IOException
	{
		boolean bRet = false;
		PreparedStatement dbStmt = null;
		ResultSet rs = null;
		Vector serverNames = new Vector();
		Vector clusterIDs = new Vector();

		String serverName = null;
		Integer clusterID = null;

		try
		{
			dbStmt = ((AgUserConnection)dbConn).prepareStatement(s_QUERY_ALL_SERVERS_AND_CLUSTERS);			
			rs = dbStmt.executeQuery();

			while (rs.next())
			{
				bRet = true;
				clusterIDs.addElement(new Integer(rs.getInt(1)));
				serverNames.addElement(rs.getString(2));
			}
		} 
		finally
		{
			if (rs != null)   
				rs.close();

			if (dbStmt != null) 
				dbStmt.close(); 
		}	

		for(int i=0; i<serverNames.size(); i++)
		{
			serverName = (String) serverNames.elementAt(i);
			clusterID  = (Integer) clusterIDs.elementAt(i);

			// The comparison ignores case, like the s_SHARED checks elsewhere in this class.
			if(serverName.equalsIgnoreCase(s_DEFAULT_PROPS) && !bServerDefault)
				continue;

			bRet = updateProperty(dbConn, clusterID.intValue(), serverName, propName, propValue);
			if (!bRet)
			{
				break;
			}
		}

		return bRet;
	}


	/**
	 * Console output for main and parseArgs.
	 */
	static void vdp(String s)
	{
		System.out.println(s);
	}
}
