package com.syrorio.rts.adminapi;

/**
 * Combines a load-balancer container with a configuration element. The constants below are
 * property keys read through its property bag.
 */
public interface AgiAdmCluster extends AgiAdmLBContainer, AgiAdmElement
{

	/**
	 * Sub type name of the AgiAdmCluster class that is found in <br>
	 * the global configuration object.
	 */
	public static final String CLUSTER = "Cluster";

	public static final String PROP_ALLOW_USER_SELF_MOD =
		"com.syrorio.srv.AllowUserSelfModification";

	/**
	 * Values for this enum type are: Ignore, Suggest and Require.
	 */
	public static final String PROP_CLIENT_CERT_LEVEL =
		"com.syrorio.srv.https.clientCertLevel";

	public static final String PROP_DEFAULT_SECURITY_AUTHORITY =
		"com.syrorio.srv.defaultSecurityAuthority";

	public static final String PROP_DEFAULT_SECURITY_REALM =
		"com.syrorio.srv.defaultSecurityRealm";

	public static final String PROP_DISABLE_DIR_LISTING =
		"com.syrorio.srv.disableDirListing";

	public static final String PROP_DSA_SUITES = "com.syrorio.srv.https.dsa_suites";

	public static final String PROP_ENABLEAUTHENTICATION =
		"com.syrorio.srv.client.reqauth";

	/**
	 * First of the IgnoreXXXSecurity keys. Their values are "none", "local" or "all", as stated at
	 * PROP_IGNORE_NIS_SECURITY.
	 */
	public static final String PROP_IGNORE_CERTIFICATE_SECURITY =
		"com.syrorio.srv.IgnoreCertificateSecurity";

	public static final String PROP_IGNORE_LDAP_SECURITY =
		"com.syrorio.srv.IgnoreLDAPSecurity";

	/**
	 * Possible values for all of the "IgnoreXXXSecurity" properties are "none",
	 * "local" and "all".
	 */
	public static final String PROP_IGNORE_NIS_SECURITY =
		"com.syrorio.srv.IgnoreNisPlusSecurity";

	public static final String PROP_IGNORE_NT_SECURITY =
		"com.syrorio.srv.IgnoreNTSecurity";

	/**
	 * Propery to enable / disable SSL for ORB connections
	 */
	public static final String PROP_IIOP_SSL = "com.syrorio.srv.https.iiop_ssl";

	public static final String PROP_IGNORE_SILVER_SECURITY =
		"com.syrorio.srv.IgnoreSilverSecurity";

	/**
	 * Not one of the IgnoreXXXSecurity keys despite its position, so that value set does not apply
	 * to it.
	 */
	public static final String PROP_SUPPORT_NT_LOCAL_GROUPS =
		"com.syrorio.srv.SupportNTLocalGroups";

	public static final String PROP_LDAP_SERVERS = "com.syrorio.srv.LDAPServers";

	/**
	 * Unlike its neighbours, this key has no "com.syrorio" prefix, so a search by that prefix will
	 * miss it.
	 */
	public static final String PROP_MAILCHECKFREQUENCY = "POP.Poll.Interval";

	public static final String PROP_NISPLUS_SERVERS =
		"com.syrorio.srv.NisPlusServers";

	public static final String PROP_REQUEST_TIMEOUT =
		"com.syrorio.srv.request.timeout";

	/**
	 * RSA counterpart of PROP_DSA_SUITES. The two suite lists are kept under separate keys.
	 */
	public static final String PROP_RSA_SUITES = "com.syrorio.srv.https.rsa_suites";

	public static final String PROP_SECURITY_RESOURCE_TIMEOUT =
		"com.syrorio.srv.SecurityResourceTimeout";

	public static final String PROP_SESSION_TIMEOUT =
		"com.syrorio.srv.session.timeout";

	/**
	 * Properties used to control the ACL mechanism.
	 */
	public static final String PROP_SET_LOCKSMITH_ENABLED =
		"com.syrorio.srv.SetLocksmithEnabled";

	/**
	 * Manager ogo connection retry properties, values are integer
	 */
	public static final String PROP_LB_CONNECT_SLEEP_INTERVAL =
		"com.syrorio.loadbalancer.connect.sleepInterval";

	/**
	 * Load-balancer connection retry settings come in interval and count pairs. All four take
	 * integer values.
	 */
	public static final String PROP_LB_CONNECT_SLEEP_COUNT =
		"com.syrorio.loadbalancer.connect.sleepCount";

	public static final String PROP_LB_CONNECT_TRY_INTERVAL =
		"com.syrorio.loadbalancer.connect.tryInterval";

	public static final String PROP_LB_CONNECT_TRY_COUNT =
		"com.syrorio.loadbalancer.connect.tryCount";

	/**
	 * Cache Manager ogo connection retry properties, values are integer
	 */
	public static final String PROP_CMGR_RECONNECT_SLEEP_INTERVAL =
		"com.syrorio.cachemgr.reconnect.sleepInterval";

	/**
	 * Reconnect retry count for the cache manager, paired with the sleep interval key above.
	 */
	public static final String PROP_CMGR_RECONNECT_TRY_COUNT =
		"com.syrorio.cachemgr.reconnect.tryCount";

	/**
	 * Cache Manager ogo connection start properties, values are integer
	 */
	public static final String PROP_CMGR_START_SLEEP_INTERVAL =
		"com.syrorio.cachemgr.start.sleepInterval";

	/**
	 * Start retry count for the cache manager, paired with the start sleep interval key above.
	 */
	public static final String PROP_CMGR_START_TRY_COUNT =
		"com.syrorio.cachemgr.start.tryCount";

	/**
	 * Properties that carry the attributes associated to various object types.
	 * Values are of type LDAP_SECURITY
	 */
	public static final String PROP_LDAP_GROUPS_LOCATION =
		"com.syrorio.srv.LDAPGroupDN.";

	/**
	 * Like PROP_LDAP_GROUPS_LOCATION, these names end in a dot. They are prefixes to be completed
	 * per LDAP server, not full property names.
	 */
	public static final String PROP_LDAP_GROUP_OBJECT_CLASS =
		"com.syrorio.srv.LDAPGroupFilter.";

	public static final String PROP_LDAP_GROUP_DESCR_ATTR =
		"com.syrorio.srv.LDAPGroupDescriptionAttr.";

	public static final String PROP_LDAP_GROUP_ADDITIONAL_ATTRS =
		"com.syrorio.srv.LDAPGroupAttrs.";

	public static final String PROP_LDAP_GROUP_USERS_ATTR =
		"com.syrorio.srv.LDAPGroupUsersAttr.";

	/**
	 * Properties that carry the attributes associated to various object types.
	 * Values are of type LDAP_SECURITY
	 */
	public static final String PROP_LDAP_USERS_LOCATION =
		"com.syrorio.srv.LDAPUserDN.";

	public static final String PROP_LDAP_USER_OBJECT_CLASS =
		"com.syrorio.srv.LDAPUserFilter.";

	public static final String PROP_LDAP_USER_DESCR_ATTR =
		"com.syrorio.srv.LDAPUserDescriptionAttr.";

	public static final String PROP_LDAP_USER_ADDITIONAL_ATTRS =
		"com.syrorio.srv.LDAPUserAttrs.";

	public static final String PROP_LDAP_USER_GROUPS_ATTR =
		"com.syrorio.srv.LDAPUserGroupsAttr.";

    /**
     * Also a per-server prefix ending in a dot, like the other LDAP user attribute keys.
     */
    public static final String PROP_LDAP_USER_FULL_NAME_ATTR =
		"com.syrorio.srv.LDAPUserFullNameAttr.";
		

	/**
	 * LDAP user login attribute
	 */
	public static final String PROP_LDAP_USER_LOGIN_ATTRIBUTE =
		"com.syrorio.srv.LDAPUserLogonAttribute.";

	/**
	 * LDAP user connect properties to be used for the given LDAP server, values
	 * are strings
	 */
	public static final String PROP_LDAP_CONNECTION_USER =
		"com.syrorio.srv.LDAPConnectionUser.";

	/**
	 * Per-server prefix like the rest, holding a string. The LDAP flags below combine by OR. For
	 * example, SSL plus certificate is 0x01 | 0x02 = 0x03.
	 */
	public static final String PROP_LDAP_CONNECTION_PASSWORD =
		"com.syrorio.srv.LDAPConnectionPassword.";

	/**
	 * LDAP bitwise flag to establish a SSL connection, values are of type
	 * LDAP_SECURITY
	 */
	public static final int LDAP_FLAG_USE_SSL = 0x01;

	/**
	 * LDAP bitwise flag to send certificate, , values are of type LDAP_SECURITY
	 */
	public static final int LDAP_FLAG_SEND_CERTIFICATE = 0x02;

	/**
	 * LDAP bitwise flag to force LDAP v2, values are of type LDAP_SECURITY
	 */
	public static final int LDAP_FLAG_FORCE_V2 = 0x04;

	/**
	 * LDAP server connect flags, value is a bitwise OR of the flags described in
	 * this interface.
	 */
	public static final String PROP_LDAP_FLAGS = "com.syrorio.srv.LDAPFlags.";

	/**
	 * Properties used to control the ORB support.
	 */
	public static final String PROP_ORB_KEY = "com.syrorio.orb.orbkey";

	/**
	 * ORB and RMI listen settings sit under different prefixes, "com.syrorio.orb" and "com.syrorio.srv".
	 */
	public static final String PROP_RMI_LISTEN =
		"com.syrorio.srv.rmi_iiop.listen";

	/**
	 * Properties to control the FulltextSearch facilities and performance.
	 */
	public static final String PROP_FTS_NO_FULL_INDEX =
		"com.syrorio.srv.fulltextsearch.nofullindex";

	public static final String PROP_FTS_NO_INDEX_ON_SEARCH =
		"com.syrorio.srv.fulltextsearch.noindexonsearch";

	public static final String PROP_FTS_INDEXER_TIME =
		"com.syrorio.srv.fulltextsearch.IndexerTime";

	public static final String PROP_FTS_MAX_SEARCH_ROWS =
		"com.syrorio.srv.fulltextsearch.MaxSearchRows";

	/**
	 * Trusted servers and trusted clients are kept as separate keys. Neither value format is fixed
	 * here.
	 */
	public static final String PROP_TRUSTED_SERVERS =
		"com.syrorio.srv.trusted.servers";

	public static final String PROP_TRUSTED_CLIENTS =
		"com.syrorio.srv.trusted.clients";

	/**
	 * Declared "final static" rather than "static final". The two orders mean the same thing.
	 */
	public final static String PROP_AUTH_HEADER_REALM =
		"com.syrorio.srv.http.authHeaderRealm";

	public static final String PROP_NT_GROUP_USER_QUICK_FILTER =
		"com.syrorio.srv.NTGroupUserQuickFilter";
}
