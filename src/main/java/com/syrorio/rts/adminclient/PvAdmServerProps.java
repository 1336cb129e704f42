/*
 * Validates and converts server configuration properties between a typed Hashtable form and a
 * string-valued Properties form. A fixed table pairs exact property names with type codes, and it
 * is loaded into a lookup Hashtable when the class initializes. A second table pairs LDAP name
 * prefixes with types, so any name beginning with one of those prefixes is accepted too.
 * isValidProperty checks the prefix table first and then the exact-name table, and both
 * convertProperties overloads use it to drop unknown names. normalizePropertyName trims the colon
 * suffix from LDAP-prefixed names.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Every member is static, so the class keeps no per-instance state and callers use it through its
 * static methods.
 */
public class PvAdmServerProps
{
    /**
     * Type codes returned by isValidProperty and compared with equals, so only their int values
     * matter: 1, 2 and 3 must stay distinct for convertProperties to pick the right conversion.
     */
    public static final Integer PROPVAL_TYPE_INTEGER = new Integer(1);
    public static final Integer PROPVAL_TYPE_BOOLEAN = new Integer(2);
    public static final Integer PROPVAL_TYPE_STRING = new Integer(3);

    // pairs of property name and property type
    private static final Object[] g_serverPropsMap =
    {
    "com.syrorio.srv.logger.logging",                   PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.logger.errlogging",                PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.logger.tracelogging",              PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.minDBConnections",                 PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.maxDBConnections",                 PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ambry.Result.Buffers",             PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.ClientPool.maxThreads",       PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.ClientPool.minFree",          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.ClientPool.maxFree",          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.ClientPool.minIdle",          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.ClientPool.maxIdle",          PROPVAL_TYPE_INTEGER,
    "POP.Poll.Interval",                             PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.client.reqauth",                   PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.request.timeout",                  PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.client.bufsize",                   PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ContentCache.enable",              PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.ContentCache.Memory.maxContentSize",PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ContentCache.Memory.maxSize",      PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ContentCache.Disk.maxContentSize", PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ContentCache.Disk.maxSize",        PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.ContentCache.Disk.directory",      PROPVAL_TYPE_STRING,
    "com.syrorio.srv.process_username",                 PROPVAL_TYPE_STRING,
    "com.syrorio.srv.IgnoreSilverSecurity",             PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.IgnoreNTSecurity",                 PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.IgnoreLDAPSecurity",               PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.IgnoreNisPlusSecurity",            PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.IgnoreCertificateSecurity",        PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.SupportNTLocalGroups",             PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.LDAPServers",                      PROPVAL_TYPE_STRING,
    "com.syrorio.srv.NisPlusServers",                   PROPVAL_TYPE_STRING,
    "com.syrorio.srv.session.timeout",                  PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.accelerator",                PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.accelerator.vendor",         PROPVAL_TYPE_STRING,
    "com.syrorio.srv.https.accelerator.slot",           PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.accelerator.pin",            PROPVAL_TYPE_STRING,
    "com.syrorio.srv.https.port",                       PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_rsa_rt",                PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_rsa_des",               PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_rsa_admin",             PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.dsa_port",                   PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_dsa_rt",                PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_dsa_des",               PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.port_dsa_admin",             PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.https.listen_rsa",                 PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_rsa_rt",              PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_rsa_des",             PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_rsa_admin",           PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_dsa",                 PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_dsa_rt",              PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_dsa_des",             PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.listen_dsa_admin",           PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.iiop_ssl",                   PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.clientCertLevel",            PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.http.sessionSupport",              PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.disableDirListing",                PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.logger",                           PROPVAL_TYPE_STRING,
    "com.syrorio.loadbalancer.connect.tryInterval",     PROPVAL_TYPE_INTEGER,
    "com.syrorio.loadbalancer.connect.tryCount",        PROPVAL_TYPE_INTEGER,
    "com.syrorio.loadbalancer.connect.sleepInterval",   PROPVAL_TYPE_INTEGER,
    "com.syrorio.loadbalancer.connect.sleepCount",      PROPVAL_TYPE_INTEGER,
    "com.syrorio.cachemgr.start.sleepInterval",         PROPVAL_TYPE_INTEGER,
    "com.syrorio.cachemgr.start.tryCount",              PROPVAL_TYPE_INTEGER,
    "com.syrorio.cachemgr.reconnect.sleepInterval",     PROPVAL_TYPE_INTEGER,
    "com.syrorio.cachemgr.reconnect.tryCount",          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port",                             PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port_rt",                          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port_des",                         PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port_admin",                       PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.client.debug",                     PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.loader.debug",                     PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.agent.debug",                      PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.sql.debug",                        PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.SecurityResourceTimeout",          PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.SetLocksmithEnabled",              PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.AllowUserSelfModification",        PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.logger.logname",                   PROPVAL_TYPE_STRING,
    "com.syrorio.srv.logger.errlogname",                PROPVAL_TYPE_STRING,
    "com.syrorio.srv.logger.tracelogname",              PROPVAL_TYPE_STRING,
    "com.syrorio.srv.http.webmaster",                   PROPVAL_TYPE_STRING,
    "com.syrorio.srv.http.listen",                      PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.http.listen_rt",                   PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.http.listen_des",                  PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.http.listen_admin",                PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.https.rsa_suites",                 PROPVAL_TYPE_STRING,
    "com.syrorio.srv.https.dsa_suites",                 PROPVAL_TYPE_STRING,
    "com.syrorio.srv.defaultSecurityRealm",             PROPVAL_TYPE_STRING,
    "com.syrorio.srv.defaultSecurityAuthority",         PROPVAL_TYPE_STRING,
    "com.syrorio.srv.rmi_iiop.listen",                  PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.orb.orbkey",                           PROPVAL_TYPE_STRING,
    "com.syrorio.srv.nameServicePort",                  PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port_iiop_ssl_min",                PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.port_iiop_ssl_max",                PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.fulltextsearch.nofullindex",       PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.fulltextsearch.IndexerTime",       PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.fulltextsearch.MaxSearchRows",     PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.fulltextsearch.noindexonsearch",   PROPVAL_TYPE_BOOLEAN,
    "transaction.service.transaction.timeout",       PROPVAL_TYPE_INTEGER,
    "transaction.service.log.directory",             PROPVAL_TYPE_STRING,
    "transaction.service.log.type",                  PROPVAL_TYPE_STRING,
    "transaction.service.log.file.maxsize",          PROPVAL_TYPE_INTEGER,
    "transaction.service.log.file.prealloc",         PROPVAL_TYPE_BOOLEAN,
    "transaction.service.recovery.worker.threads",   PROPVAL_TYPE_INTEGER,
    "transaction.service.recovery.resource.retry.mins", PROPVAL_TYPE_INTEGER,
    "com.syrorio.srv.trusted.servers",                  PROPVAL_TYPE_STRING,
    "com.syrorio.srv.trusted.clients",                  PROPVAL_TYPE_STRING,
    "com.syrorio.srv.keepAlive",                        PROPVAL_TYPE_BOOLEAN,
    "com.syrorio.srv.http.authHeaderRealm",             PROPVAL_TYPE_STRING,
    "com.syrorio.srv.NTGroupUserQuickFilter",           PROPVAL_TYPE_BOOLEAN
    } ;

    // pairs of LDAP property name prefix and property type
    private static final Object[] g_ldapProps = {
    "com.syrorio.srv.LDAPGroupDN.",           PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPGroupFilter.",       PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPGroupDescriptionAttr.", PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPGroupAttrs.",        PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPGroupUsersAttr.",     PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserDN.",            PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserFilter.",        PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserFullNameAttr.",   PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserDescriptionAttr.",PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserAttrs.",         PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserGroupsAttr.",     PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPUserLogonAttribute.", PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPConnectionUser.",    PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPConnectionPassword.",PROPVAL_TYPE_STRING,
    "com.syrorio.srv.LDAPFlags.",             PROPVAL_TYPE_INTEGER
                              };

    // this is a list of all valid property names
    private static Hashtable g_propNames = new Hashtable();
    /**
     * Reads the table as name/type pairs, so it must have even length and strictly alternate
     * String and Integer entries. Otherwise i+1 runs past the end here, or the Integer cast in
     * isValidProperty fails later. If a name appeared twice, the later pair would overwrite the
     * earlier type.
     */
    static
    {
        for (int i = 0; i < g_serverPropsMap.length; i += 2)
        {
            g_propNames.put(g_serverPropsMap[i], g_serverPropsMap[i+1]);
        }
    }

    /**
     * Returns the type of the LDAP prefix the name starts with, or null if it matches none. The
     * caller then falls back to the exact-name table.
     */
    private static Integer checkLdapProperty(String propName)
    {
      Integer ldapType = null;

      // Steps by 2 because even indexes hold prefixes and odd indexes hold their types.
      for(int i=0; i < g_ldapProps.length; i+=2) {
        // No prefix in the table is itself a prefix of another, so at most one can match and the
        // break loses nothing. A name equal to a bare prefix also matches:
        // "com.syrorio.srv.LDAPFlags." yields the integer type. propName must not be null.
        if (propName.startsWith((String)g_ldapProps[i])) {
          ldapType = (Integer)g_ldapProps[i+1];
          break;
        }
      }
      return ldapType;
    }

    /**
     * Converts typed values back to strings with toString, keeping only names that isValidProperty
     * accepts.
     */
    public static Properties convertProperties(Hashtable hshProps)
    {
        Properties props = new Properties();
        Enumeration e = hshProps.keys();
        while (e.hasMoreElements())
        {
            String propName = (String)e.nextElement();
            // Passes true, so names starting with the LDAP connection password prefix are left out
            // in this direction as well.
            Integer propType = isValidProperty(propName, true);

            // For example, an Integer 30 is stored as "30" and Boolean.TRUE as "true". Unknown
            // names are silently skipped.
            if (propType != null)
                props.setProperty(propName, hshProps.get(propName).toString());
        }
        return props;
    }

    /**
     * Parses each accepted string value into the Integer, Boolean or String its registered type
     * calls for.
     */
    public static Hashtable convertProperties(Properties props)
    {
        Hashtable hshProps = new Hashtable();
        // propertyNames also lists keys from any defaults Properties, and getProperty below reads
        // those defaults too.
        Enumeration e = props.propertyNames();
        while (e.hasMoreElements())
        {
            String propName = (String)e.nextElement();
            Integer propType = isValidProperty(propName, true);

            if (propType != null)
            {
                String value = props.getProperty(propName);
                Object convertedValue = null;

                // For example, "com.syrorio.srv.port" is registered as an integer, so its text
                // goes through AgConvert.toInteger. Every LDAP-prefixed name stays a String except
                // those under the LDAPFlags prefix.
                if (propType.equals(PROPVAL_TYPE_INTEGER))
                    convertedValue = AgConvert.toInteger(value);
                else if (propType.equals(PROPVAL_TYPE_BOOLEAN))
                    convertedValue = AgConvert. toBoolean(value);
                else
                    convertedValue = value;

                // Hashtable rejects null values, so without this step put would throw
                // NullPointerException. A value whose conversion returns null is therefore stored
                // as an empty string.
                if (convertedValue == null)
                    convertedValue = "";

                hshProps.put(propName, convertedValue);
            }
        }
        return hshProps;
    }

  /**
   * determines if the specified property is valid and what its type is
   * @param  propName  property name to check
   * @param  bGet      is this for get or put
   * @return  null if not a valid property; otherwise, the datatype of the property.
   */
    public static Integer isValidProperty(String propName, boolean bGet)
    {
      // Stays null when the name is unknown or when a password-prefixed name is requested with
      // bGet true.
      Integer propType = null;

      // LDAP connection passwords are never handed out on a get
      if (!bGet || (!propName.startsWith("com.syrorio.srv.LDAPConnectionPassword."))) {

        // Prefixes are checked before exact names. "com.syrorio.srv.LDAPServers" has no trailing
        // dot after LDAP, so no prefix catches it and it is found in the exact table instead. For
        // example, "com.syrorio.srv.LDAPConnectionPassword.x" gives null with bGet true and the
        // string type with bGet false.
        propType = checkLdapProperty(propName);

        if (propType == null) {
          // The cast holds because the static initializer stores only the type constants as
          // values.
          propType = (Integer)g_propNames.get(propName);
        }
      }
      return propType;
    }

    /**
     * For LDAP properties, strips everything from the first colon on.
     *
     */
    public static String normalizePropertyName(String propName)
    {
        // Only names starting with an LDAP prefix are changed. Other names come back untouched
        // even if they contain a colon. For example, "com.syrorio.srv.LDAPUserDN.x:y" becomes
        // "com.syrorio.srv.LDAPUserDN.x", and with two colons everything from the first one is
        // removed.
        for (int i = 0; i < g_ldapProps.length ; i += 2) {
            // Walks the same name/type pairs as checkLdapProperty, reading only the prefix
            // entries.
            if (propName.startsWith((String)g_ldapProps[i] ))
            {
                // Searches the whole name, prefix included, for the first colon. No prefix
                // contains a colon, so the cut always falls in the suffix.
                int idx = propName.indexOf(":");
                if (idx != -1) {
                    propName = propName.substring(0, idx);
                }
                // Stops at the first matching prefix, so a name is trimmed at most once.
                break;
            }
        }

      // When nothing matched or no colon was found, the same string that was passed in is
      // returned.
      return propName;
    }
}
