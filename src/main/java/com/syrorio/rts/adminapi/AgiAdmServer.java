/*
 * Defines the administrative view of a server as a catalogue of key strings and int masks plus
 * operations on certificates, connection pools, logs, mail accounts, licenses, sessions, default
 * URLs, cipher suites and shutdown. Because it extends AgiAdmContainer and AgiPrincipalFactory, an
 * implementation must also satisfy those two interfaces. Most PROP_ keys are dotted strings under
 * com.syrorio.srv, with a few under com.syrorio.loadbalancer, com.syrorio.cachemgr,
 * com.syrorio.orb, transaction.service or POP. The GET_ masks pick groups for getCertificates,
 * getConnectionPools and getCipherSuites.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rts.acl.AgiPrincipalFactory;
import com.syrorio.rts.rtsutil.AgLogHelper;

import java.io.IOException;
import java.io.PrintStream;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;
import java.util.Hashtable;

public interface AgiAdmServer extends AgiAdmContainer, AgiPrincipalFactory {

    /**
     * SERVER and the INFO_ keys are single plain words, unlike the dotted PROP_ keys below, so a
     * search on a dotted prefix never finds them.
     */
    public static final String SERVER = "Server";
    public static final String INFO_PORT_NUMBER = "Port";
    public static final String INFO_DATABASE_NAME = "Database";
    public static final String INFO_GROUP_NAME = "Group";

    /**
     * These three switches share the com.syrorio.srv.logger prefix with the three log-name keys
     * further down, and PROP_SRV_LOGGER is exactly that prefix, so a prefix match on it covers all
     * six.
     */
    public static final String PROP_STANDARDLOGGING = "com.syrorio.srv.logger.logging";
    public static final String PROP_ERRORLOGGING = "com.syrorio.srv.logger.errlogging";
    public static final String PROP_TRACELOGGING = "com.syrorio.srv.logger.tracelogging";
    public static final String PROP_MINDBCONNS = "com.syrorio.srv.minDBConnections";
    public static final String PROP_MAXDBCONNS = "com.syrorio.srv.maxDBConnections";
    public static final String PROP_PREFETCHBUFFERS = "com.syrorio.srv.ambry.Result.Buffers";
    /**
     * All client pool keys live under com.syrorio.srv.http.ClientPool; in the constant names BUSY
     * pairs with the min keys and LIGHT with the max keys, so PROP_FREECLIENTCONNSBUSY is minFree
     * and PROP_IDLECLIENTCONNSLIGHT is maxIdle.
     */
    public static final String PROP_MAXCLIENTCONNS = "com.syrorio.srv.http.ClientPool.maxThreads";
    public static final String PROP_FREECLIENTCONNSBUSY = "com.syrorio.srv.http.ClientPool.minFree";
    public static final String PROP_FREECLIENTCONNSLIGHT = "com.syrorio.srv.http.ClientPool.maxFree";
    public static final String PROP_IDLECLIENTCONNSBUSY = "com.syrorio.srv.http.ClientPool.minIdle";
    public static final String PROP_IDLECLIENTCONNSLIGHT = "com.syrorio.srv.http.ClientPool.maxIdle";
    /**
     * This key sits outside the com.syrorio namespace, so a search for that prefix will not find it.
     */
    public static final String PROP_MAILCHECKFREQUENCY = "POP.Poll.Interval";
    /**
     * Its key ends in client.reqauth, in the same client group as PROP_REPLY_BUFF_SIZE and
     * PROP_CLIENT_DEBUG.
     */
    public static final String PROP_ENABLEAUTHENTICATION = "com.syrorio.srv.client.reqauth";

    public static final String PROP_REQUEST_TIMEOUT = "com.syrorio.srv.request.timeout";
    public static final String PROP_KEEP_ALIVE = "com.syrorio.srv.keepAlive";
    public static final String PROP_REPLY_BUFF_SIZE = "com.syrorio.srv.client.bufsize";
    /**
     * The content cache keys split into a Memory and a Disk group under
     * com.syrorio.srv.ContentCache, each with maxContentSize and maxSize;
     * PROP_CACHE_MAX_CONTENT_SIZE has no MEM in its name yet points at the Memory group.
     */
    public static final String PROP_CACHE_ENABLE = "com.syrorio.srv.ContentCache.enable";
    public static final String PROP_CACHE_MAX_CONTENT_SIZE = "com.syrorio.srv.ContentCache.Memory.maxContentSize";
    public static final String PROP_CACHE_MEM_MAX_SIZE = "com.syrorio.srv.ContentCache.Memory.maxSize";
    public static final String PROP_CACHE_DISK_MAX_CONTENT_SIZE = "com.syrorio.srv.ContentCache.Disk.maxContentSize";
    public static final String PROP_CACHE_DISK_MAX_SIZE = "com.syrorio.srv.ContentCache.Disk.maxSize";
    public static final String PROP_CACHE_DISK_DIR = "com.syrorio.srv.ContentCache.Disk.directory";
    public static final String PROP_PROCESS_USERNAME = "com.syrorio.srv.process_username";
    public static final String PROP_IGNORE_SILVER_SECURITY = "com.syrorio.srv.IgnoreSilverSecurity";
    public static final String PROP_IGNORE_NT_SECURITY = "com.syrorio.srv.IgnoreNTSecurity";
    public static final String PROP_IGNORE_LDAP_SECURITY = "com.syrorio.srv.IgnoreLDAPSecurity";
    public static final String PROP_IGNORE_NIS_SECURITY = "com.syrorio.srv.IgnoreNisPlusSecurity";
    public static final String PROP_IGNORE_CERTIFICATE_SECURITY = "com.syrorio.srv.IgnoreCertificateSecurity";
    public static final String PROP_SUPPORT_NT_LOCAL_GROUPS = "com.syrorio.srv.SupportNTLocalGroups";
    public static final String PROP_LDAP_SERVERS = "com.syrorio.srv.LDAPServers";
    public static final String PROP_NISPLUS_SERVERS = "com.syrorio.srv.NisPlusServers";
    /**
     * Every LDAP key from here to PROP_LDAP_CONNECTION_PASSWORD, and PROP_LDAP_FLAGS, ends in a
     * dot, so it reads as a prefix for a longer key rather than a full key; PROP_LDAP_SERVERS and
     * PROP_NISPLUS_SERVERS above have no trailing dot.
     */
    public static final String PROP_LDAP_GROUPS_LOCATION = "com.syrorio.srv.LDAPGroupDN.";
    public static final String PROP_LDAP_GROUP_OBJECT_CLASS = "com.syrorio.srv.LDAPGroupFilter.";
    public static final String PROP_LDAP_GROUP_DESCR_ATTR = "com.syrorio.srv.LDAPGroupDescriptionAttr.";
    public static final String PROP_LDAP_GROUP_ADDITIONAL_ATTRS = "com.syrorio.srv.LDAPGroupAttrs.";
    public static final String PROP_LDAP_GROUP_USERS_ATTR = "com.syrorio.srv.LDAPGroupUsersAttr.";
    public static final String PROP_LDAP_USERS_LOCATION = "com.syrorio.srv.LDAPUserDN.";
    public static final String PROP_LDAP_USER_OBJECT_CLASS = "com.syrorio.srv.LDAPUserFilter.";
    public static final String PROP_LDAP_USER_FULL_NAME_ATTR = "com.syrorio.srv.LDAPUserFullNameAttr.";
    public static final String PROP_LDAP_USER_DESCR_ATTR = "com.syrorio.srv.LDAPUserDescriptionAttr.";
    public static final String PROP_LDAP_USER_ADDITIONAL_ATTRS = "com.syrorio.srv.LDAPUserAttrs.";
    public static final String PROP_LDAP_USER_GROUPS_ATTR = "com.syrorio.srv.LDAPUserGroupsAttr.";
    /**
     * The constant says LOGIN but its key spells Logon, so trace stored values by the key text,
     * not the constant name.
     */
    public static final String PROP_LDAP_USER_LOGIN_ATTRIBUTE = "com.syrorio.srv.LDAPUserLogonAttribute.";
    public static final String PROP_LDAP_CONNECTION_USER = "com.syrorio.srv.LDAPConnectionUser.";
    public static final String PROP_LDAP_CONNECTION_PASSWORD = "com.syrorio.srv.LDAPConnectionPassword.";

    /**
     * The flag values are distinct powers of two, so several fit in one int by bitwise OR: USE_SSL
     * with FORCE_V2 gives 1 | 4 = 5, and 5 & LDAP_FLAG_SEND_CERTIFICATE is 0, showing that bit is
     * off.
     */
    public static final int LDAP_FLAG_USE_SSL = 1;
    public static final int LDAP_FLAG_SEND_CERTIFICATE = 2;
    public static final int LDAP_FLAG_FORCE_V2 = 4;

    public static final String PROP_LDAP_FLAGS = "com.syrorio.srv.LDAPFlags.";
    /**
     * These two are value strings rather than keys; their angle brackets set them apart from
     * ordinary names.
     */
    public static final String PROP_VALUE_NONE = "<none>";
    public static final String PROP_VALUE_ALL = "<all>";
    public static final String PROP_SESSION_TIMEOUT = "com.syrorio.srv.session.timeout";
    /**
     * Ports come in four forms, a plain key and _rt, _des and _admin variants, and the same
     * four-way split repeats for the HTTPS RSA and DSA ports and for every listen key below.
     */
    public static final String PROP_SRV_PORT = "com.syrorio.srv.port";
    public static final String PROP_SRV_PORT_RT = "com.syrorio.srv.port_rt";
    public static final String PROP_SRV_PORT_DES = "com.syrorio.srv.port_des";
    public static final String PROP_SRV_PORT_ADMIN = "com.syrorio.srv.port_admin";
    /**
     * The accelerator keys share the com.syrorio.srv.https.accelerator prefix, with vendor, slot
     * and pin as sub-keys.
     */
    public static final String PROP_HTTPS_ACCELERATOR = "com.syrorio.srv.https.accelerator";
    public static final String PROP_HTTPS_ACCELERATOR_VENDOR = "com.syrorio.srv.https.accelerator.vendor";
    public static final String PROP_HTTPS_ACCELERATOR_SLOT = "com.syrorio.srv.https.accelerator.slot";
    public static final String PROP_HTTPS_ACCELERATOR_PIN = "com.syrorio.srv.https.accelerator.pin";
    /**
     * RSA naming is uneven: PROP_HTTPS_RSA_PORT stores under https.port with no rsa part, while
     * its DSA peer stores under https.dsa_port, and the variants use port_rsa_ and port_dsa_.
     */
    public static final String PROP_HTTPS_RSA_PORT = "com.syrorio.srv.https.port";
    public static final String PROP_HTTPS_PORT_RSA_RT = "com.syrorio.srv.https.port_rsa_rt";
    public static final String PROP_HTTPS_PORT_RSA_DES = "com.syrorio.srv.https.port_rsa_des";
    public static final String PROP_HTTPS_PORT_RSA_ADMIN = "com.syrorio.srv.https.port_rsa_admin";
    public static final String PROP_HTTPS_DSA_PORT = "com.syrorio.srv.https.dsa_port";
    public static final String PROP_HTTPS_PORT_DSA_RT = "com.syrorio.srv.https.port_dsa_rt";
    public static final String PROP_HTTPS_PORT_DSA_DES = "com.syrorio.srv.https.port_dsa_des";
    public static final String PROP_HTTPS_PORT_DSA_ADMIN = "com.syrorio.srv.https.port_dsa_admin";
    /**
     * Listen keys mirror the port keys one for one; the HTTPS listen constants carry the word
     * PORT, but their keys drop it, as in https.listen_rsa_rt.
     */
    public static final String PROP_HTTP_LISTEN = "com.syrorio.srv.http.listen";
    public static final String PROP_HTTP_LISTEN_RT = "com.syrorio.srv.http.listen_rt";
    public static final String PROP_HTTP_LISTEN_DES = "com.syrorio.srv.http.listen_des";
    public static final String PROP_HTTP_LISTEN_ADMIN = "com.syrorio.srv.http.listen_admin";
    public static final String PROP_HTTPS_LISTEN_RSA_PORT = "com.syrorio.srv.https.listen_rsa";
    public static final String PROP_HTTPS_LISTEN_PORT_RSA_RT = "com.syrorio.srv.https.listen_rsa_rt";
    public static final String PROP_HTTPS_LISTEN_PORT_RSA_DES = "com.syrorio.srv.https.listen_rsa_des";
    public static final String PROP_HTTPS_LISTEN_PORT_RSA_ADMIN = "com.syrorio.srv.https.listen_rsa_admin";
    public static final String PROP_HTTPS_LISTEN_DSA_PORT = "com.syrorio.srv.https.listen_dsa";
    public static final String PROP_HTTPS_LISTEN_PORT_DSA_RT = "com.syrorio.srv.https.listen_dsa_rt";
    public static final String PROP_HTTPS_LISTEN_PORT_DSA_DES = "com.syrorio.srv.https.listen_dsa_des";
    public static final String PROP_HTTPS_LISTEN_PORT_DSA_ADMIN = "com.syrorio.srv.https.listen_dsa_admin";
    public static final String PROP_CLIENT_CERT_LEVEL = "com.syrorio.srv.https.clientCertLevel";
    public static final String PROP_SESSION_SUPPORT = "com.syrorio.srv.http.sessionSupport";
    /**
     * Despite the IIOP name this key sits in the https group; the IIOP SSL port range keys are
     * further down.
     */
    public static final String PROP_IIOP_SSL = "com.syrorio.srv.https.iiop_ssl";
    public static final String PROP_DISABLE_DIR_LISTING = "com.syrorio.srv.disableDirListing";
    public static final String PROP_SRV_LOGGER = "com.syrorio.srv.logger";

    // Load Balancer Properties
    public static final String PROP_LB_CONNECT_TRY_INTERVAL = "com.syrorio.loadbalancer.connect.tryInterval";
    /**
     * The load balancer keys sit under com.syrorio.loadbalancer, outside com.syrorio.srv, and pair
     * each interval with a count for the try and sleep phases of connecting.
     */
    public static final String PROP_LB_CONNECT_TRY_COUNT = "com.syrorio.loadbalancer.connect.tryCount";
    public static final String PROP_LB_CONNECT_SLEEP_INTERVAL = "com.syrorio.loadbalancer.connect.sleepInterval";
    public static final String PROP_LB_CONNECT_SLEEP_COUNT = "com.syrorio.loadbalancer.connect.sleepCount";

    // Cache Manager Properties
    public static final String PROP_CMGR_START_SLEEP_INTERVAL = "com.syrorio.cachemgr.start.sleepInterval";
    /**
     * The cache manager keys, under com.syrorio.cachemgr, give a sleep interval and a try count
     * for starting and another pair for reconnecting.
     */
    public static final String PROP_CMGR_START_TRY_COUNT = "com.syrorio.cachemgr.start.tryCount";
    public static final String PROP_CMGR_RECONNECT_SLEEP_INTERVAL = "com.syrorio.cachemgr.reconnect.sleepInterval";
    public static final String PROP_CMGR_RECONNECT_TRY_COUNT = "com.syrorio.cachemgr.reconnect.tryCount";

    // Debugging Properties
    public static final String PROP_CLIENT_DEBUG = "com.syrorio.srv.client.debug";
    public static final String PROP_LOADER_DEBUG = "com.syrorio.srv.loader.debug";
    public static final String PROP_AGENT_DEBUG = "com.syrorio.srv.agent.debug";
    public static final String PROP_SQL_DEBUG = "com.syrorio.srv.sql.debug";

    // Security Properties
    public static final String PROP_SECURITY_RESOURCE_TIMEOUT = "com.syrorio.srv.SecurityResourceTimeout";
    public static final String PROP_SET_LOCKSMITH_ENABLED = "com.syrorio.srv.SetLocksmithEnabled";
    public static final String PROP_ALLOW_USER_SELF_MOD = "com.syrorio.srv.AllowUserSelfModification";

    // Server Logging
    public static final String PROP_STANDARD_LOGNAME = "com.syrorio.srv.logger.logname";
    /**
     * Each log name corresponds by name to a logging switch at the top: PROP_STANDARD_LOGNAME to
     * PROP_STANDARDLOGGING, PROP_ERROR_LOGNAME to PROP_ERRORLOGGING, PROP_TRACE_LOGNAME to
     * PROP_TRACELOGGING.
     */
    public static final String PROP_ERROR_LOGNAME = "com.syrorio.srv.logger.errlogname";
    public static final String PROP_TRACE_LOGNAME = "com.syrorio.srv.logger.tracelogname";

    // HTTP
    public static final String PROP_SILVERMASTER = "com.syrorio.srv.http.webmaster";

    // Crypto Support
    public static final String PROP_RSA_SUITES = "com.syrorio.srv.https.rsa_suites";
    /**
     * PROP_RSA_SUITES and PROP_DSA_SUITES match by name the GET_RSA_SUITES and GET_DSA_SUITES
     * groups of getCipherSuites; PROP_SILVERMASTER just above stores under http.webmaster, a key
     * that does not follow its constant name.
     */
    public static final String PROP_DSA_SUITES = "com.syrorio.srv.https.dsa_suites";

    // Authentication Support
    public static final String PROP_DEFAULT_SECURITY_REALM = "com.syrorio.srv.defaultSecurityRealm";

    public static final String PROP_DEFAULT_SECURITY_AUTHORITY = "com.syrorio.srv.defaultSecurityAuthority";

    /**
     * PROP_ORB_KEY is under com.syrorio.orb rather than com.syrorio.srv.
     */
    public static final String PROP_RMI_LISTEN = "com.syrorio.srv.rmi_iiop.listen";
    public static final String PROP_ORB_KEY = "com.syrorio.orb.orbkey";

    public static final String PROP_SRV_NAMESERVICE_PORT = "com.syrorio.srv.nameServicePort";
    /**
     * The IIOP SSL ports form a range held in two keys, one per bound.
     */
    public static final String PROP_SRV_IIOP_SSL_PORT_MIN = "com.syrorio.srv.port_iiop_ssl_min";
    public static final String PROP_SRV_IIOP_SSL_PORT_MAX = "com.syrorio.srv.port_iiop_ssl_max";

    //Full Text Search
    public static final String PROP_FTS_NO_FULL_INDEX = "com.syrorio.srv.fulltextsearch.nofullindex";
    /**
     * Full text search keys share com.syrorio.srv.fulltextsearch but mix case, nofullindex and
     * noindexonsearch against IndexerTime and MaxSearchRows, so copying one by hand needs its
     * exact spelling.
     */
    public static final String PROP_FTS_NO_INDEX_ON_SEARCH = "com.syrorio.srv.fulltextsearch.noindexonsearch";
    public static final String PROP_FTS_INDEXER_TIME = "com.syrorio.srv.fulltextsearch.IndexerTime";
    public static final String PROP_FTS_MAX_SEARCH_ROWS = "com.syrorio.srv.fulltextsearch.MaxSearchRows";

    // Transaction Manager Properties

    public static final String PROP_TM_TRANSACTION_TIMEOUT = "transaction.service.transaction.timeout";
    /**
     * The transaction manager keys start with a bare transaction.service prefix and no com.syrorio
     * part, so a search on com.syrorio misses them, as it misses POP.Poll.Interval.
     */
    public static final String PROP_TM_LOG_DIRECTORY = "transaction.service.log.directory";
    public static final String PROP_TM_LOG_TYPE = "transaction.service.log.type";
    public static final String PROP_TM_LOG_FILEMAXSIZE = "transaction.service.log.file.maxsize";
    public static final String PROP_TM_LOG_FILEPREALLOC = "transaction.service.log.file.prealloc";
    public static final String PROP_TM_RECOVERY_WORKER_THREADS = "transaction.service.recovery.worker.threads";
    public static final String PROP_TM_RECOVERY_RESOURCE_RETRY_MINS = "transaction.service.recovery.resource.retry.mins";

    // Trusted servers and clients
    public static final String PROP_TRUSTED_SERVERS = "com.syrorio.srv.trusted.servers";
    public static final String PROP_TRUSTED_CLIENTS = "com.syrorio.srv.trusted.clients";

    // HTTP Header Realm
    public static final String PROP_AUTH_HEADER_REALM = "com.syrorio.srv.http.authHeaderRealm";

    // NT group and user quick query filter
    public static final String PROP_NT_GROUP_USER_QUICK_FILTER = "com.syrorio.srv.NTGroupUserQuickFilter";

    /**
     * The certificate masks are distinct bits for the certMask of getCertificates(int): asking for
     * CA and RSA server certificates together is 1 | 4 = 5.
     */
    public static final int GET_CERTS_CA = 1;
    public static final int GET_CERTS_SRV_DSA = 2;
    public static final int GET_CERTS_SRV_RSA = 4;

    /**
     * The connection pool masks are bits for getConnectionPools(connPoolMask); GET_CP_FLOATING |
     * GET_CP_CONNECTOR is 4 | 8 = 12.
     */
    public static final int GET_CP_SSSW_DB = 2;
    public static final int GET_CP_FLOATING = 4;
    public static final int GET_CP_CONNECTOR = 8;

    /**
     * The suite groups for getCipherSuites reuse the numbers 2, 4 and 8 that the certificate and
     * pool masks also hold, so a mask only has meaning with the method it was made for.
     */
    public static final int GET_DSA_SUITES = 2;
    public static final int GET_RSA_SUITES = 4;
    public static final int GET_CORBA_SUITES = 8;

    /**
     * These take their values from AgLogHelper, so the table names passed to getLog and clearLog
     * stay equal to the helper's constants.
     */
    public static final String LOG_TABLE_HTTP = AgLogHelper.LOG_TABLE_HTTP;
    public static final String LOG_TABLE_ERROR = AgLogHelper.LOG_TABLE_ERROR;
    public static final String LOG_TABLE_TRACE = AgLogHelper.LOG_TABLE_TRACE;

    /**
     * Adds a certificate given as PEM text under keyName, while deleteCertificate removes one by
     * AgiAdmCertificate object, the type getCertificateObject returns.
     */
    public void addCertificate(String keyName, String pem) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Creates a named pool from a connection class name and a Hashtable of settings and returns
     * its AgiAdmConnectionPool; it is the only method here that also declares
     * AgoSystemDatabaseException.
     */
    public AgiAdmConnectionPool addConnectionPool(String name, String connClassName, Hashtable props) throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The default URL is kept per protocol string: setDefaultUrl, getDefaultUrl and
     * clearDefaultUrl all take the protocol as their key.
     */
    public void clearDefaultUrl(String protocol) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * tableName takes the LOG_TABLE_ names defined above; getLog reads the same tables as an
     * Enumeration.
     */
    public void clearLog(String tableName) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * createAcl, createAclEntry, getCertificateObject, getClusterID and getMailAccountObject
     * declare no checked exceptions, unlike most methods here.
     */
    public Acl createAcl();

    public AclEntry createAclEntry();

    public void deactivate() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void deleteCertificate(AgiAdmCertificate inCert) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void deleteIdleDatabaseConnections() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void deleteLicense(String licenseKey) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Takes a certificate name and pfxPassword and returns bytes; that byte array and password
     * have the same types as the pkcs12Data and pfxPassword of
     * installServerCertificateRSAWithPrivateKey.
     */
    public byte[] exportPrivateKeyRSA(String certificateName, String pfxPassword) throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException;

    /**
     * Takes the same certificateName and p7certPath pair as importServerCertificateRSA and returns
     * a String.
     */
    public String exportServerCertificateRSA(String certificateName, String p7certPath) throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException;

    public String getBuildDescription() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getCacheManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgiAdmCertificate getCertificateObject();

    public Enumeration getCertificates() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The mask overload filters by the GET_CERTS_ bits; the no-argument version takes no mask.
     */
    public Enumeration getCertificates(int certMask) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * group takes one of the GET_ suite constants, while setCipherSuites takes a single
     * Enumeration with no group.
     */
    public Enumeration getCipherSuites(int group) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public int getClusterID();

    public Enumeration getClusters() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getConnectionPools(int connPoolMask) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getDatabaseDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getDatabasePlatformList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public String getDefaultUrl(String protocol) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getDispatcherGroups() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Looks up an element by type string and logical path, with childProps passed as a Hashtable,
     * and returns it as AgiAdmElementBase.
     */
    public AgiAdmElementBase getElement(String elementType, String logicalPath, Hashtable childProps) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getJdbcDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getLdsKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getLicenses() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getLoadManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getLog(String tableName) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Returns an AgiAdmMailAccount, the type holding server name, user name, password, port,
     * protocol and mailopt; getMailAccounts and setMailAccounts move the account list as an
     * Enumeration.
     */
    public AgiAdmMailAccount getMailAccountObject();

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getOrbDisplayNameList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getOrbKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getResourceAdapters() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgiAdmServerConsole getServerConsole(PrintStream output) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public Enumeration getSessions() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public AgiAdmStatistics getStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Declares only AgoException and takes the encryption type to list vendors for.
     */
    public Enumeration getSupportedHardwareSSLAcceleratorVendors(String encryptionType) throws AgoException;

    public Enumeration getThreads() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void importServerCertificateRSA(String certificateName, String p7certPath) throws AgoHTTPStatusException, AgoException, IOException;

    /**
     * The DSA install is a single void call, while RSA is split into Step1, which takes the same
     * subject fields and days of validity and returns a String, and Step2, which takes only a
     * certificate name.
     */
    public void installServerCertificateDSA(String dns, String csrName, String cn, String locality, String state, String country, int daysValid) throws AgoHTTPStatusException, AgoException;

    public String installServerCertificateRSAStep1(String dns, String csrName, String cn, String locality, String state, String country, int daysValid) throws AgoHTTPStatusException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedMetaDataException, AgoException, IOException;

    public void installServerCertificateRSAStep2(String certificateName) throws AgoHTTPStatusException, AgoException;

    /**
     * Takes PKCS#12 data as bytes with pfxPassword and a certificate name.
     */
    public void installServerCertificateRSAWithPrivateKey(String certificateName, byte[] pkcs12Data, String pfxPassword) throws AgoHTTPStatusException, AgoException;

    public boolean isAlive(boolean deeply) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public boolean isCompatible() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void logoutUser() throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * Each boolean chooses whether min, max or idle connections are reset and whether the change
     * is saved, for the given database.
     */
    public void resetMinMaxDatabaseConnections(boolean min, boolean max, boolean idle, boolean save, AgiAdmDatabase db) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setCipherSuites(Enumeration cipherSuites) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setDefaultUrl(String protocol, String defaultURL) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void setMailAccounts(Enumeration mailAccts) throws AgoUnrecoverableSystemException, AgoSecurityException;

    /**
     * The longer overload adds a restart flag; both take force and a two-dimensional args array.
     */
    public void shutdown(boolean force, boolean restart, String args[][]) throws AgoUnrecoverableSystemException, AgoSecurityException;

    public void shutdown(boolean force, String args[][]) throws AgoUnrecoverableSystemException, AgoSecurityException;

}
