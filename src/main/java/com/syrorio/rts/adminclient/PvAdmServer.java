/*
 * Client-side administration handle for one application server, addressed by the URL it was built
 * from, with every request path resolved against m_url. Read calls fetch MetaData or Properties
 * from the server right away and wrap each child entry in an admin object (certificates, pools,
 * sessions, threads, load balancing groups, platforms). Several writes are only queued with the
 * change manager until saveChanges fires them: properties, permissions, licenses, certificate
 * add/delete and mail accounts. The change manager then calls back doSetProperties,
 * doSetPermissions and doSrvChanges, and the internal* methods send the data. Other actions post
 * at once, such as shutdown, default URL, logs and server certificate installs. Failures are
 * mostly routed through PvAdmHelper.handleException with a message number, and object identity is
 * the URL string.
 */
package com.syrorio.rts.adminclient;

import com.phaos.cert.KeyPairPKCS12;
import com.phaos.cert.X509;
import com.phaos.crypto.PrivateKeyPKCS8;
import com.phaos.utils.Utils;
import com.syrorio.des.impl.misc.DatabasePlatformHelper;
import com.syrorio.des.impl.misc.DesDriverSetDescriptor;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgConvert;
import com.syrorio.rt.util.AgDateHelper;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.rt.util.AgVersionNumber;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoVersionUnsupportedException;
import com.syrorio.rt.util.AgrServerSession;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.acl.AgoAcl;
import com.syrorio.rts.acl.AgoAclEntry;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmCertificate;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.rts.adminapi.AgiAdmServer;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmStatistics;
import com.syrorio.rts.rtsutil.ASN1FormatHelper;
import com.syrorio.rts.rtsutil.Host;
import com.syrorio.rts.rtsutil.ServerCertificateInfo;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;
import com.syrorio.shr.http.UrlStrings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The PvAdmServer class is the implementation of the admin api object which represents a web server.
 * 
 */
public class PvAdmServer
    extends PvAdmContainer
    implements AgiAdmServer, PiAdmAllowsPropertyChanges, PiAdmAllowsPermissionsChanges, PiAdmSrvAllowsChanges
{

    /**
     * Relative path of the administration resource, read in the constructor from an ini key with a
     * fixed default; getPermissionsURL resolves it against m_url, so permission reads and queued
     * permission writes both target this resource.
     */
    private String    m_ambryAdministration;
    /**
     * Group principal standing for all users, built once per server object; getWorldPrincipal
     * hands it out, parseGroup returns it for the world group name, and isWorldPrincipal compares
     * against it with equals.
     */
    private Principal m_world;

    /**
     * Creates a server object that connects to the given protocol, host and port.
     * 
     * @param protocolname
     *                   Protocol to speak to the URL.
     * @param servername
     *                   Name or IP address of server to connect to.
     * @param portnumber
     *                   Port number to connect to. This is not the iiop port, but
     *                   the port number to connect to the ambry
     * @exception MalformedURLException
     *                                           URL cannot be formed.
     */
    public PvAdmServer(String protocolname, String servername, int portnumber)
    throws MalformedURLException
    {
        // The URL gets the root path and the stream handler the factory returns for the protocol,
        // so connections opened on it use that handler instead of the one the JVM would look up
        // for the protocol.
        this(new URL(protocolname, servername, portnumber, "/", AgoURLStreamHandlerFactory
                .getURLStreamHandler(protocolname)));
    }

    public PvAdmServer(URL url)
    {
        // The host part of the URL becomes this element's name and the object passes itself as the
        // server argument; init has to run first because the world group built at the end of the
        // constructor reads m_server.
        init(url.getHost(), "Server", url, this);
        m_ambryAdministration = AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Admin",
                "SilverStream/Administration");

        // The world group is described locally with a fixed fully qualified name, an empty
        // description and no locksmith flag; parseGroup compares incoming names with the same
        // literal, ignoring case.
        Hashtable groupInfo = new Hashtable();
        groupInfo.put("FullyQualifiedName", "SYS\\\\World");
        groupInfo.put("Description", "");
        groupInfo.put("IsLocksmith", new Boolean(false));
        m_world = new PvAdmGroup("SYS\\\\World", "World", groupInfo, m_server);
    }

    /**
     * Adds a certificate from a local file.
     * 
     * @param sourceDirectory
     *                          The source directory to find the file.
     * @param sourceName
     *                          The name of the file.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public void addCertificate(String sourceDirectory, String sourceName)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Both the directory and the file name must be non-empty; otherwise an application error
        // is thrown before the file system is touched.
        if (StringMisc.isEmpty(sourceName) || StringMisc.isEmpty(sourceDirectory))
        {
            throw new AgoApplicationException(null, m_IC, 1);
        }
        try
        {
            File file = new File(sourceDirectory, sourceName);
            // The buffer is sized from File.length and filled by a single read call; the assertion
            // below compares the two counts, so a short read fails instead of queuing a truncated
            // certificate.
            int len = (int) file.length();
            byte[] certificate = new byte[len];
            FileInputStream in = new FileInputStream(file);
            int len2 = in.read(certificate);
            in.close();
            Assert.isTrue(len == len2, "Read the wrong number of bytes");
            // Nothing is sent to the server yet: the bytes are stored under Value and queued under
            // the AddCertificate key, which doSrvChanges later hands to internalAddCertificate
            // once saveChanges fires the change manager.
            MetaData meta = new MetaData();
            meta.setValue("Value", certificate);
            Hashtable change = new Hashtable();
            change.put("AddCertificate", meta);
            m_chgMgr.registerChange(this, 3, change, null);
        }
        catch (Exception ex)
        {
            // Any failure here, including a missing file or a failed assertion, goes through
            // handleException with the trailing flag set, the same way the other write methods
            // report errors.
            PvAdmHelper.handleException(ex, m_IC, 82, true);
        }
    }

    /**
     * Adds a database as a child to this PvAdmServer object. The child type must be "Database".
     * 
     * @param childname
     *                      The name of the new database.
     * @param childtype
     *                      The type of the new child; only "Database" is accepted.
     * @param childProps
     *                      <code>Hashtable</code> containing the properties of the
     *                      new database: DBName, DBUser, DBPassword, JDBCURL,
     *                      JDBCURLattr, LDSKey, TableListProp,
     *                      TableListPatternsProp and IsShadowed; when IsShadowed
     *                      is true, also sDBName, sDBUser, sDBPassword, sJDBCURL,
     *                      sJDBCURLattr and sLdsKey for the system database.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public void addChild(String childname, String childtype, Hashtable childProps)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Only Database children can be added here; any other type string is rejected at once,
        // with the offending type placed in the message.
        if (!"Database".equals(childtype))
        {
            throw new AgoApplicationException(null, m_IC, 0, childtype, null); // All
            // supported
            // child
            // types
            // should
            // be
            // handled
            // in
            // this
            // code
        }
        // The child name overwrites any DBName already in childProps, so the caller's table is
        // modified, and the null check on dbname below can only trip when childname itself is
        // null.
        childProps.put("DBName", childname);
        try
        {
            String missing = null;
            // The host is derived from the server URL; when fromURL yields null the whole body is
            // skipped, and the method returns without creating anything or raising an error.
            Host host = Host.fromURL(m_url);
            if (host != null)
            {
                // get first the info we will need to create the main and
                // system database descriptors
                Boolean isShadowed = (Boolean) childProps.get("IsShadowed");
                String dbname = (String) childProps.get("DBName");
                String dbuser = (String) childProps.get("DBUser");
                String dbpasswd = (String) childProps.get("DBPassword");
                String jdbcurl = (String) childProps.get("JDBCURL");
                String jdbcurlattr = (String) childProps.get("JDBCURLattr");
                String ldskey = (String) childProps.get("LDSKey");
                // The two log table arrays are passed to newWebbase as they are and may be null;
                // DBUser, JDBCURL and JDBCURLattr may also be null at this point, since only name,
                // password and LDS key are checked.
                String logTables[] = (String[]) childProps.get("TableListProp");
                String logTablePatterns[] = (String[]) childProps.get("TableListPatternsProp");

                // check these fields to see if they are null
                if (dbname == null)
                {
                    // Checks stop at the first missing field, in the order name, password, LDS
                    // key, so only one field's label reaches the error even when several are
                    // absent.
                    missing = m_IC.getString(23);
                }
                else if (dbpasswd == null)
                {
                    missing = m_IC.getString(24);
                }
                else if (ldskey == null)
                {
                    missing = m_IC.getString(27);
                }

                if (missing != null)
                {
                    throw new AgoApplicationException(null, m_IC, 20,
                            missing, null);
                }
                // create the Web base
                String contentDatabaseInfo[] = { dbname, dbuser, dbpasswd, jdbcurl, jdbcurlattr, ldskey };
                // The info array has a fixed slot order: name, user, password, JDBC URL, URL
                // attributes, LDS key. A descriptor found for the LDS key may be null; when
                // present, the array is handed to adjustJdbcUrl.
                DesDriverSetDescriptor desc = DatabasePlatformHelper.getDriverSetDescriptor(host, ldskey);
                if (desc != null)
                {
                    DatabasePlatformHelper.adjustJdbcUrl(desc, contentDatabaseInfo);
                }
                // Slot 3, the JDBC URL, is tested only after any adjustment by the descriptor; an
                // empty result fails with the same missing-field error code used for the other
                // required values.
                if (StringMisc.isEmpty(contentDatabaseInfo[3]))
                {
                    throw new AgoApplicationException(null, m_IC,
                            20, m_IC
                                    .getString(25), null);
                }

                // if dual databases, create the system one
                if (isShadowed != null && isShadowed.booleanValue() == true)
                {
                    // Only a Boolean TRUE under IsShadowed selects two databases; null or FALSE
                    // leads to the single-database call below. The system database keys carry an s
                    // prefix, and the key sLdsKey is spelled differently from LDSKey.
                    String sdbname = (String) childProps.get("sDBName");
                    String sdbuser = (String) childProps.get("sDBUser");
                    String sdbpasswd = (String) childProps.get("sDBPassword");
                    String sjdbcurl = (String) childProps.get("sJDBCURL");
                    String sjdbcurlattr = (String) childProps.get("sJDBCURLattr");
                    String sldskey = (String) childProps.get("sLdsKey");

                    // check these fields to see if they are null
                    if (sdbname == null)
                    {
                        // missing is still null here because any earlier value caused a throw, so
                        // the system database is checked in the same order and with the same
                        // labels as the content database.
                        missing = m_IC.getString(23);
                    }
                    else if (sdbpasswd == null)
                    {
                        missing = m_IC.getString(24);
                    }
                    else if (sldskey == null)
                    {
                        missing = m_IC.getString(27);
                    }

                    if (missing != null)
                    {
                        throw new AgoApplicationException(null, m_IC,
                                20, missing, null);
                    }

                    // The system array uses the same slot order as the content array, so
                    // adjustJdbcUrl and the slot 3 check apply to it in exactly the same way.
                    String systemDatabaseInfo[] = { sdbname, sdbuser, sdbpasswd, sjdbcurl, sjdbcurlattr, sldskey };
                    DesDriverSetDescriptor sdesc = DatabasePlatformHelper.getDriverSetDescriptor(host, sldskey);
                    if (sdesc != null)
                    {
                        DatabasePlatformHelper.adjustJdbcUrl(sdesc, systemDatabaseInfo);
                    }
                    if (StringMisc.isEmpty(systemDatabaseInfo[3]))
                    {
                        throw new AgoApplicationException(null, m_IC,
                                20, m_IC
                                        .getString(25), null);
                    }
                    // The content array is always the first argument; the system array is passed
                    // second only in the shadowed case, and null takes its place otherwise.
                    host.newWebbase(contentDatabaseInfo, systemDatabaseInfo, logTables, logTablePatterns);
                }
                else
                {
                    // web base and app server are all in one database.
                    host.newWebbase(contentDatabaseInfo, null, logTables, logTablePatterns);
                }
            } // end if
        }
        catch (Exception ex)
        {
            // The application errors thrown inside the try block are caught here too, so every
            // failure of this method, validation included, is reported through handleException
            // with the flag set.
            PvAdmHelper.handleException(ex, m_IC, 64, true);
        }
    }

    /**
     * Unlike property or certificate changes, the pool is created on the server immediately rather
     * than queued; the same factory is used by createChildObject and getConnectionPools to build
     * pool objects.
     */
    @Override
    public AgiAdmConnectionPool addConnectionPool(String name, String type, Hashtable props)
    throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException
    {
        PvAdmConnectionPool pool = PvAdmConnectionPool.getConnectionPool(name, type, this);
        pool.createPool(props);
        return pool;
    }

    @Override
    public void clearDefaultUrl(String dbName)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Action and parameters travel in the query string; dbName is appended by hand after
        // buildActionRequest, and a null dbName leaves the parameter out.
        String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                "clearDefaultUrl");
        // A null dbName omits the parameter. A non-null value is URL-encoded and appended to the query.
        if (dbName != null)
        {
            requestString = requestString + "&dbName=" + URLEncoder.encode(dbName);
        }
        URL url = AGC.buildRelativeUrl(m_url, requestString);
        // The request carries no data of its own; the single-space stream only gives postUpload a
        // body to send. clearLog, deactivate, deleteIdleDatabaseConnections and shutdown post the
        // same way.
        StringBufferInputStream dummy = new StringBufferInputStream(" ");
        try
        {
            PvAdmElement.postUpload(url, dummy, "text/plain", 1);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 335, true);
        }
    }

    @Override
    public void clearLog(String logTable)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The table to clear is sent as the name parameter, the same parameter getLog uses to read
        // a log table.
        String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "clearLog",
                "name", logTable);
        URL url = AGC.buildRelativeUrl(m_url, requestString);
        StringBufferInputStream dummy = new StringBufferInputStream(" ");
        try
        {
            PvAdmElement.postUpload(url, dummy, "text/plain", 1);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 338, true);
        }

    }

    /**
     * Create an ACL for this server.
     * 
     * @return new Acl object
     */
    @Override
    public Acl createAcl()
    {
        // Each call returns a new ACL tied to this server; nothing is cached on the object.
        return new AgoAcl(this);
    }

    /**
     * Create an ACL Entry.
     * 
     * @return new AclEntry object
     */
    public AclEntry createAclEntry()
    {
        // A new entry on every call, not attached to any ACL until the caller adds it to one.
        return new AgoAclEntry();
    }

    /**
     * @param childName
     *                  <code>String</code> name of the child to create.
     * @param type
     *                  <code>String</code> type of the child to create.
     * @return PvAdmElement the newly created child object.
     */
    protected PvAdmElement createChildObject(String childName, String type)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // An empty type is treated the same as Database; each other type is compared by exact
        // string match.
        if (StringMisc.isEmpty(type) || type.equals("Database"))
        {
            PvAdmDatabase db = null;

            // An empty child name yields a null result rather than an exception.
            if (!StringMisc.isEmpty(childName))
            {
                String strURL = new StringBuffer("SilverStream/Meta/Webbases/")
                        .append(AgoHTTPHelper.escape(childName)).toString();
                AGC.buildRelativeUrl(m_url, strURL);
                db = new PvAdmDatabase(childName, this);
            }
            return db;
        }
        else if (type.equals("FloatingConnectionPool") || type.equals("ConnectorConnectionPool"))
        {
            // Both pool types go through the connection pool factory with the type string
            // forwarded unchanged; any other type falls through to the null below.
            return PvAdmConnectionPool.getConnectionPool(childName, type, this);
        }
        return null; // trying to create an unknown object type
    }

    /**
     * Asks the server to deactivate.
     * 
     * @exception AgoUnrecoverableSystemException
     *                                An unrecoverable system error has occurred.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public void deactivate()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // The deactivate action is posted at once rather than queued; failures are reported
            // through handleException with the flag set.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "deactivate");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            StringBufferInputStream dummy = new StringBufferInputStream(" ");
            PvAdmElement.postUpload(url, dummy, "text/plain", 1);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 88, true);
        }
    }

    /**
     * Deletes certificate.
     * 
     * @param cert
     *               The AgiAdmCertificate to delete.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public void deleteCertificate(AgiAdmCertificate cert)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The certificate id is placed in a child of the MetaData, not the root, which is the
        // layout internalDeleteCertificate later posts; the deletion itself waits for saveChanges.
        MetaData meta = new MetaData();
        MetaData child = meta.addChild();
        child.setValue("Id", cert.getID());
        Hashtable change = new Hashtable();
        change.put("DeleteCertificate", meta);
        m_chgMgr.registerChange(this, 3, change, null);
    }

    @Override
    public void deleteIdleDatabaseConnections()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // Asks the server immediately to disconnect its idle database connections; no change
            // is queued and nothing is returned.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "disconnectIdleDbConnections");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            StringBufferInputStream dummy = new StringBufferInputStream(" ");
            PvAdmElement.postUpload(url, dummy, "text/plain", 1);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 179, true);
        }
    }

    @Override
    public void deleteLicense(String license)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The license text is queued unchecked; the empty check runs in internalDeleteLicense, so
        // a bad value only fails when saveChanges fires the change.
        Hashtable change = new Hashtable();
        change.put("DeleteLicense", license);
        m_chgMgr.registerChange(this, 3, change, null);
    }

    @Override
    public void doSetPermissions(Hashtable perms, URL url, String type)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Change manager callback for queued permission changes; setPermissions queues a URL and a
        // null second entry, matching the url and type arguments taken here.
        internalSetPermissions(perms, url, type);
    }

    @Override
    public void doSetProperties(Hashtable props)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Applies queued property changes, handing PvAdmServerHelper the cached m_props along with
        // the new values; setProperties and setProperty only register the changes.
        PvAdmServerHelper.doSetProperties(props, m_props, this);
    }

    @Override
    public void doSrvChanges(Hashtable changes)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Only the first key of the table is read, so each queued change must carry exactly one
        // action key, as every AddCertificate, DeleteCertificate, DeleteLicense and
        // SetMailAccounts registration in this class does. An empty table makes nextElement throw
        // NoSuchElementException, and an unknown key is ignored.
        Enumeration keys = changes.keys();
        String action = (String) keys.nextElement();
        if (action.equals("DeleteLicense"))
        {
            String license = (String) changes.get(action);
            internalDeleteLicense(license);
        }
        else if (action.equals("AddCertificate"))
        {
            MetaData meta = (MetaData) changes.get(action);
            internalAddCertificate(meta);
        }
        else if (action.equals("DeleteCertificate"))
        {
            MetaData meta = (MetaData) changes.get(action);
            internalDeleteCertificate(meta);
        }
        else if (action.equals("SetMailAccounts"))
        {
            // The Enumeration stored by setMailAccounts is walked here for the first time, when
            // the change fires, not when it was queued.
            Enumeration accts = (Enumeration) changes.get(action);
            internalSetMailAccounts(accts);
        }
    }

    // helper method used by all loadbalancing related objects
    private Enumeration enumerateLBGroupsByAction(String action)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Results collect in a Vector returned as its enumeration; if handleException returns
        // instead of throwing, the groups read before the failure are still returned.
        Vector v = new Vector();
        try
        {
            // Load balancing groups come from the cluster admin path; the callers choose the kind
            // through the action: getCluster, getCmGroup, getDpGroup or getLmGroup.
            String requestString = UrlStrings.buildActionRequest("SilverStream/ClusterAdmin",
                    action);
            URL url = AgoURLHelper.buildUrlWithRelative(m_url, requestString);
            MetaData groupMeta = PvAdmElement.getFromURL(url);
            for (MetaData child = groupMeta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                Integer state = (Integer) child.getProperty("State");
                // Entries whose State equals the MetaData delete marker are skipped; an entry with
                // no State at all counts as live.
                if (state == null || !state.equals(MetaData.g_Delete))
                {
                    String name = (String) child.getProperty("Name");
                    String type = child.getType();
                    Integer id = (Integer) child.getProperty("Id");
                    // A separate config manager is built for each group, and each is given the
                    // whole response rather than just that group's entry.
                    PvAdmLBConfigMgr config = new PvAdmLBConfigMgr(groupMeta, type, this);
                    // A child of type Cluster becomes a PvAdmCluster; every other type becomes a
                    // generic PvAdmLBContainer.
                    if ("Cluster".equals(type))
                    {
                        v.addElement(new PvAdmCluster(name, type, id, this, config));
                    }
                    else
                    {
                        v.addElement(new PvAdmLBContainer(name, type, id, this, config));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 53);
        }
        return v.elements();
    }

    /**
     * Returns true if and only if the specified Object is a PvAdmServer object representing the same server as this object.
     * Two objects are assumed to represent the same server if their getUniqueName methods return the same String.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Equality and hashCode depend only on getUniqueName, the URL string, so two objects for
        // one server built from differently written URLs, for example with the host spelled in
        // another letter case, are not equal.
        boolean eq = false;
        if (obj != null && obj instanceof PvAdmServer)
        {
            PvAdmServer info = (PvAdmServer) obj;
            if (getUniqueName().equals(info.getUniqueName()))
            {
                eq = true;
            }
        }
        return eq;
    }

    /**
     * Exports the private key of the server certificate.
     * 
     * @param strCN
     *                      The Common Name used for the installed certificate. Used
     *                      to find the matching private key.
     * @param strPass
     *                      Password to protect the exported key.
     * @return The exported private key. Null if nothing was returned.
     * @exception com.syrorio.rt.util.MalformedMetaDataException
     *                                                   An attribute does not make sense
     * @exception AgoUnrecoverableSystemException
     *                                                   Something bad happened.
     * @exception AgoSecurityException
     *                                                   Security didn't let the call succeed.
     * @exception com.syrorio.rt.util.AgoException
     *                                                   App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public byte[] exportPrivateKeyRSA(String strCN, String strPass)
    throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException,
    java.io.IOException
    {
        String strRequest;

        // A null strCN leaves out the host parameter. strPass is always passed to
        // URLEncoder.encode, which throws on null, so a password must be supplied.
        if (strCN == null)
        {
            strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "pri", "pass",
                    URLEncoder.encode(strPass));
        }
        else
        {
            strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "pri", "pass",
                    URLEncoder.encode(strPass), "host", URLEncoder.encode(strCN));
        }

        URL url = AGC.buildRelativeUrl(m_url, strRequest);
        String strContent = null;
        MetaData meta = null;

        try
        {
            // The reply is MetaData whose Value holds the key bytes; when the fetch fails and
            // handleException returns, meta stays null and the method returns null.
            meta = MetaDataParser.fromURL(url);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 84);
        }

        byte bOut[] = null;
        if (meta != null)
        {
            bOut = (byte[]) meta.getObjectValue("Value");
        }
        return bOut;
    }

    /**
     * Export server certificate.
     * 
     * @param strCN
     *                      The Common Name used for the installed certificate.
     * @param strPass
     *                      The password sent with the request.
     * @return The exported certificate. Null if nothing was returned.
     * @exception com.syrorio.rt.util.MalformedMetaDataException
     *                                                   An attribute does not make sense
     * @exception AgoUnrecoverableSystemException
     *                                                   Something bad happened.
     * @exception AgoSecurityException
     *                                                   Security didn't let the call succeed.
     * @exception com.syrorio.rt.util.AgoException
     *                                                   App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public String exportServerCertificateRSA(String strCN, String strPass)
    throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException,
    java.io.IOException
    {
        String strRequest;

        // Same request layout as exportPrivateKeyRSA but with the cert action; the answer's Value
        // is read as a string here rather than as bytes.
        if (strCN == null)
        {
            strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "cert", "pass",
                    URLEncoder.encode(strPass));
        }
        else
        {
            strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "cert", "pass",
                    URLEncoder.encode(strPass), "host", URLEncoder.encode(strCN));
        }
        URL url = AGC.buildRelativeUrl(m_url, strRequest);

        String strContent = null;
        MetaData meta = null;

        try
        {
            meta = MetaDataParser.fromURL(url);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 84);
        }

        if (meta != null)
        {
            strContent = meta.getStringValue("Value");
        }
        return strContent;
    }

    /**
     * Returns the build description of the server
     */
    @Override
    public String getBuildDescription()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        String buildDescr = null;
        // The statistics path is appended to the string form of getURL; the resulting tree is
        // searched for the child whose Name is HTTP, as getStatistics also does.
        String statsPath = AGC.getStatisticsPath();
        MetaData meta = null;
        MetaData child;
        String name;
        boolean found = false;
        try
        {
            meta = new MetaData();
            final String statsURL =
                    new StringBuffer(String.valueOf(this.getURL())).append(statsPath).toString();
            PvAdmElement.getFromURL(AgoURLHelper.createAgHttpURL(statsURL), meta);
            // After the break, child still points at the matching entry; when nothing matches,
            // found stays false and the method returns null.
            for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                name = child.getStringValue("Name");
                if ("HTTP".equals(name))
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                buildDescr = child.getStringValue("ServerRev");
            }
            return buildDescr;
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 95);
        }
        return buildDescr;
    }

    @Override
    public Enumeration getCacheManagerGroups()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Cache manager groups share the common load balancing lookup with the other group
        // getters.
        return enumerateLBGroupsByAction("getCmGroup");
    }

    /**
     * Create a certificate.
     * 
     * @return A certificate object.
     */
    @Override
    public AgiAdmCertificate getCertificateObject()
    {
        // Built locally with a null certificate type; no request is made to the server.
        return new PvAdmCertificate(null);
    }

    /**
     * Returns a list of AgiAdmCertificate which represent a Certificate installed on the Server. This Certificate has
     * already been installed on the Server.
     * 
     * @return <CODE>Enumeration</CODE> collection of certificates.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     * @see com.syrorio.rts.adminapi.AgiAdmCertificate
     */
    @Override
    public Enumeration getCertificates()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();

        try
        {
            // Only the CA certificate list is read, and each entry is tagged CA_Certificate
            // whatever it holds; server certificates need getCertificates(int).
            URL url = AGC.buildRelativeUrl(m_url, "SilverStream/Meta/Certificates");
            MetaData meta = PvAdmElement.getFromURL(url);

            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                PvAdmCertificate cert = new PvAdmCertificate("CA_Certificate");
                cert.initFromMetaData(child);
                v.addElement(cert);
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 80);
        }
        return v.elements();
    }

    /**
     * Get CA Certificates and/or Server Certificates.
     * 
     * @param flags
     *                  Bit 1 selects CA certificates, bit 2 DSA server certificates and bit 4 RSA server certificates.
     * @return An enumeration of PvAdmCertificate.
     */
    @Override
    public Enumeration getCertificates(int flags)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();
        // Each bit is tested on its own. For example, flags 5 (1 | 4) returns CA certificates plus
        // unexpired RSA server certificates, and a value with none of the bits 1, 2 and 4 set
        // throws before any request is made.
        boolean bGetCA = (flags & 1) > 0;
        boolean bGetSrvDSA = (flags & 2) > 0;
        boolean bGetSrvRSA = (flags & 4) > 0;

        if (!bGetCA && !bGetSrvDSA && !bGetSrvRSA)
        {
            throw new AgoApplicationException(null, m_IC, 81);
        }

        try
        {
            URL url = null;
            MetaData meta = null;

            // CA certificates come first in the result and are not checked for expiry.
            if (bGetCA)
            {
                url = AGC.buildRelativeUrl(m_url, "SilverStream/Meta/Certificates");
                meta = PvAdmElement.getFromURL(url);

                for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
                {
                    PvAdmCertificate cert = new PvAdmCertificate("CA_Certificate");
                    cert.initFromMetaData(child);
                    v.addElement(cert);
                }
            }
            if (bGetSrvDSA || bGetSrvRSA)
            {
                url = AGC.buildRelativeUrl(m_url, "SilverStream/Meta/ServerCertificate");
                meta = PvAdmElement.getFromURL(url);

                for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
                {
                    // Only entries whose CertificateType names a requested kind are kept; other
                    // types are skipped without error.
                    String type = (String) child.getProperty("CertificateType");

                    if (("Server_Certificate_RSA".equals(type) && bGetSrvRSA)
                            || ("Server_Certificate_DSA".equals(type) && bGetSrvDSA))
                    {
                        PvAdmCertificate cert = new PvAdmCertificate(type);

                        cert.initFromMetaData(child);
                        // get expiration date.
                        Date expiration = AgDateHelper.stringToDate(cert.getExpirationDate());
                        AgDateHelper.stringToDate(cert.getStartDate());
                        // is the current date in range?
                        Date now = new Date();

                        // if the current date is after the expiration date,
                        // then skip the cert
                        if (!now.after(expiration))
                        {
                            // A server certificate is dropped only when now is strictly after its
                            // expiration, so one expiring at this exact instant is still returned;
                            // a date that fails to parse ends the listing through the catch below.
                            v.addElement(cert);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 80);
        }
        return v.elements();
    }

    @Override
    public AgiAdmElementBase getChild(String name, String type, Hashtable info)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        AgiAdmElementBase ret = null;

        // DLS is answered locally with a new directory list security object; every other type is
        // resolved by the container.
        if ("DLS".equals(type))
        {
            ret = new PvAdmDirectoryListSecurity(this);
        }
        else
        {
            ret = super.getChild(name, type, info);
        }
        return ret;
    }

    /**
     * Returns a list of the elements contained in the server.
     * 
     * @return <code>Enumeration</code> of Children elements (such as databases,
     *         etc.)
     * 
     * @exception AgoUnrecoverableSystemException
     *                                An unrecoverable system error has occurred.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public Enumeration getChildren(int elementAttribute)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Enumeration children = super.getChildren(elementAttribute);
        // Bit 0x10 appends one directory list security object after the container's children; for
        // example, 0x11 gives the container's result for those flags with that element added at
        // the end.
        if ((elementAttribute & 0x10) != 0)
        {
            Vector v = new Vector();
            Misc.enumToVector(children, v);
            v.addElement(new PvAdmDirectoryListSecurity(this));
            children = v.elements();
        }
        return children;
    }

    /**
     * Returns URL of where children can be found.
     */
    @Override
    protected URL getChildrenLocation(int flags)
    throws MalformedURLException
    {
        // Children are read from the Webbases metadata path whatever the flags hold.
        return AGC.buildRelativeUrl(m_url, "SilverStream/Meta/Webbases");
    }

    @Override
    public Enumeration getCipherSuites(int flags)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return PvAdmServerHelper.getCipherSuites(flags, this);
    }

    /**
     * Return a cluster id.
     * 
     * @return cluster id.
     */
    public int getClusterID()
    {
        // Always -1 here; getProperties sends this value as its clusterId parameter.
        return -1;
    }

    @Override
    public Enumeration getClusters()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return enumerateLBGroupsByAction("getCluster");
    }

    @Override
    public Enumeration getConnectionPools(int flags)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();

        try
        {
            // The flags go to the server verbatim as the type parameter; each returned child's
            // Name and Type feed the connection pool factory.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getConnectionPools", "type", String.valueOf(flags));
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData meta = PvAdmElement.getFromURL(url);
            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                String name = (String) child.getProperty("Name");
                String type = (String) child.getProperty("Type");
                v.addElement(PvAdmConnectionPool.getConnectionPool(name, type, this));
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            PvAdmHelper.handleException(ex, m_IC, 204);
        }
        return v.elements();
    }

    /**
     * Returns the <code>Principal</code> of the user currently logged in to the server, or null if it cannot be
     * obtained.
     * 
     * @return java.security.Principal The <code>Principal</code> being used.
     * @see java.security.Principal
     * 
     */
    public Principal getCurrentPrincipal()
    {
        // Any failure yields null, since the catch below discards the exception, so callers must
        // be ready for a null principal.
        PvAdmUser user = null;
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getLoggedInUser");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData meta = PvAdmElement.getFromURL(url);
            String name = (String) meta.getProperty("Name");
            String qualName = (String) meta.getProperty("FullyQualifiedName");
            AgoPrincipalName apName = new AgoPrincipalName(qualName);
            String type = null;
            String authority = apName.getAuthority();
            Hashtable userInfo = new Hashtable();

            // The realm of the fully qualified name picks the user type, tested in a fixed order.
            // The authority fills the NT, LDAP or NIS+ key, and anonymous users get a full
            // description table.
            if (apName.inSSRealm())
            {
                type = "SilverUser";
            }
            else if (apName.inNTRealm())
            {
                type = "NTUser";
                userInfo.put("DomainName", authority);
            }
            else if (apName.inLDAPRealm())
            {
                type = "LDAPUser";
                userInfo.put("LDAPServer", authority);
            }
            else if (apName.inNisPlusRealm())
            {
                type = "NISPLUSUser";
                userInfo.put("NISPLUSServer", authority);
            }
            else if (apName.inANONRealm())
            {
                type = "AnonymousUser";
                userInfo.put("FullyQualifiedName", qualName);
                userInfo.put("Description", "");
                userInfo.put("FullName", "");
                userInfo.put("IsLocksmith", new Boolean(false));
            }
            else if (apName.inCertRealm())
            {
                type = "CertificateUser";
            }
            // A name in none of the tested realms leaves type null, and a PvAdmUser is still built
            // with it.
            user = new PvAdmUser(name, type, userInfo, m_server);
        }
        catch (Exception e)
        {
        }
        return user;
    }

    @Override
    public Enumeration getDatabaseDriverList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();

        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getDbDrivers");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData dbDriversMeta = PvAdmElement.getFromURL(url);
            if (dbDriversMeta != null)
            {
                // DBDriverList holds a String array; each element becomes one enumeration entry,
                // in the server's order.
                String[] drivers = (String[]) dbDriversMeta.getProperty("DBDriverList");
                for (int i = 0; i < drivers.length; i++)
                {
                    v.addElement(drivers[i]);
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 151);
        }
        return v.elements();
    }

    @Override
    public Enumeration getDatabasePlatformList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();

        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getDbPlatforms");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData dbPlatformsMeta = PvAdmElement.getFromURL(url);
            if (dbPlatformsMeta != null)
            {
                for (MetaData child = dbPlatformsMeta.getFirstChild(); child != null; child = child.getNextMetaData())
                {
                    String metaType = child.getType();
                    // Only DBMS children describe platforms; children of any other type are
                    // skipped.
                    if ("DBMS".equals(metaType))
                    {
                        String name = child.getStringValue("Platform");
                        String jdbcDriver = child.getStringValue("JdbcDriver");
                        String dbDriver = child.getStringValue("DBDriver");
                        String ldsKey = child.getStringValue("LDSKey");
                        String driverSet = child.getStringValue("DriverSet");
                        String jdbcUrlHint = child.getStringValue("Hint");
                        // SingleDatabase defaults to 1 when absent, so the flag passed to the
                        // platform is true only when the server sends exactly 0; for example, a
                        // value of 2 also gives false.
                        int dualModeFlag = child.getIntValue("SingleDatabase", 1);
                        String jdbcDriverVersion = child.getStringValue("JdbcDriverVersion");
                        PvAdmDatabasePlatform dbp =
                                new PvAdmDatabasePlatform(name, jdbcDriver, dbDriver, ldsKey, driverSet, jdbcUrlHint,
                                        (dualModeFlag == 0), jdbcDriverVersion);
                        v.addElement(dbp);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 154);
        }
        return v.elements();
    }

    @Override
    public String getDefaultUrl(String dbName)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Built like clearDefaultUrl: a null dbName leaves the parameter out, and any other value
        // is URL-encoded.
        String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getDefaultUrl");
        if (dbName != null)
        {
            requestString = requestString + "&dbName=" + URLEncoder.encode(dbName);
        }
        URL url = AGC.buildRelativeUrl(m_url, requestString);
        MetaData meta = new MetaData();
        try
        {
            PvAdmElement.getFromURL(url, meta);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 334);
        }
        // Only the first child is read. No child, for instance after a failed fetch that
        // handleException let pass, gives null, and so does a child without a URL value.
        return (meta.getFirstChild() != null) ? meta.getFirstChild().getStringValue("URL", null) : null;
    }

    @Override
    public Enumeration getDispatcherGroups()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return enumerateLBGroupsByAction("getDpGroup");
    }

    /**
     * Returns an element of the server of the given type.
     * 
     * @param name
     *               name of the element to get.
     * @param type
     *               type of the element to get.
     * @param info
     *               additional info needed to get element.
     * @return AgiAdmElementBase the element we are requesting
     * @exception AgoUnrecoverableSystemException
     *                                an unrecoverable system error has occurred
     */
    @Override
    public AgiAdmElementBase getElement(String name, String type, Hashtable info)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return PvAdmServerHelper.getElement(name, type, info, this);
    }

    /** Returns the PvAdmJTS bean object which represents the Java Transaction Service
     */
    @Override
    public AgiAdmJTS getJTSAdmin()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // A new PvAdmJTS is built from this server's URL on every call.
        return new PvAdmJTS(m_url);
    }

    @Override
    public Enumeration getJdbcDriverList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getJdbcDrivers");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData jdbcDriversMeta = PvAdmElement.getFromURL(url);
            if (jdbcDriversMeta != null)
            {
                // The JdbcDriver property holds the driver names as a String array.
                String[] drivers = (String[]) jdbcDriversMeta.getProperty("JdbcDriver");
                for (int i = 0; i < drivers.length; i++)
                {
                    v.addElement(drivers[i]);
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 152);
        }
        return v.elements();
    }

    /**
     * Returns a list of Lds Keys.
     * 
     * @return <code>Enumeration</code> of strings, where each is an Lds Key that
     *         represents a database type.
     * 
     * @exception AgoUnrecoverableSystemException
     *                                An unrecoverable system error has occurred.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public Enumeration getLdsKeyList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getLdsKeys");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData ldsKeysMeta = PvAdmElement.getFromURL(url);
            if (ldsKeysMeta != null)
            {
                // DBLDSList holds the LDS keys as a String array.
                String[] keys = (String[]) ldsKeysMeta.getProperty("DBLDSList");
                for (int i = 0; i < keys.length; i++)
                {
                    v.addElement(keys[i]);
                }
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 153);
        }
        return v.elements();
    }

    @Override
    public Enumeration getLicenses()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();
        try
        {
            URL url = AGC.buildRelativeUrl(m_url, "SilverStream/Meta/Licenses");
            MetaData meta = PvAdmElement.getFromURL(url);

            // Each child's Value string becomes one PvAdmLicense via licenseFromMetaData.
            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                PvAdmLicense license = licenseFromMetaData(child);
                v.addElement(license);
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 79);
        }

        return v.elements();
    }

    @Override
    public Enumeration getLoadManagerGroups()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        return enumerateLBGroupsByAction("getLmGroup");
    }

    @Override
    public Enumeration getLog(String logTable)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Reads the table named by logTable, the same name parameter clearLog uses.
        String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getLog",
                "name", logTable);
        URL url = AGC.buildRelativeUrl(m_url, requestString);
        MetaData root = null;
        try
        {
            root = PvAdmElement.getFromURL(url);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 337);
        }

        Vector v = new Vector();

        // A null root, possible when handleException returns, gives an empty enumeration;
        // otherwise each child's Value is one row, held as an Object array.
        for (MetaData meta = (root != null) ? root.getFirstChild() : null; meta != null; meta = meta.getNextMetaData())
        {
            Object[] oa = (Object[]) meta.getObjectValue("Value");
            v.add(oa);
        }

        return v.elements();
    }

    @Override
    public AgiAdmMailAccount getMailAccountObject()
    {
        // A blank account, meant to be filled in by the caller before being passed to
        // setMailAccounts.
        return new PvAdmMailAccount();
    }

    @Override
    public Enumeration getMailAccounts()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Enumeration accounts = null;
        MetaData mailAccountsMetaData = null;

        Vector v = new Vector(); // Vector of PvAdmMailAccount
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getPopUsers");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            mailAccountsMetaData = PvAdmElement.getFromURL(url);
            // PopUser is one pipe-separated string with six fields per account, in the order
            // internalSetMailAccounts writes them: server, port, user, password, protocol, mail
            // option.
            String s = mailAccountsMetaData.getStringValue("PopUser");
            StringTokenizer tok = new StringTokenizer(s, "|");
            while (tok.hasMoreTokens())
            {
                String servername = PvAdmHelper.nextToken(tok);
                String port = PvAdmHelper.nextToken(tok);
                // User and password are URL-decoded, undoing the encoding applied when they were
                // saved; for example, a user stored as a%40b comes back as a@b.
                String username = URLDecoder.decode(PvAdmHelper.nextToken(tok));
                String password = URLDecoder.decode(PvAdmHelper.nextToken(tok));
                String protocol = PvAdmHelper.nextToken(tok);
                String mailopt = PvAdmHelper.nextToken(tok);

                PvAdmMailAccount mailAccount = new PvAdmMailAccount();
                // The email argument stays null, and the password goes in through setSecret rather
                // than init; internalSetMailAccounts reads it back with getSecret when the
                // password was not changed.
                mailAccount.init(username, null/* email */, servername, AgConvert.toPrimitiveInteger(port), protocol,
                        mailopt);
                mailAccount.setSecret(password);
                v.addElement(mailAccount);
            }
            accounts = v.elements();
            return accounts;
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 78);
        }
        // Unlike most list getters in this class, a failure here returns null rather than an empty
        // enumeration.
        return accounts;
    }

    @Override
    public Enumeration getOrbDisplayNameList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Enumeration displayNames = null;
        Vector v = new Vector();
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getOrbDisplayNameList");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData orbPlatformsMeta = PvAdmElement.getFromURL(url);
            // Only a reply of type ORBPLATFORMS is used; any other reply, or a failure that
            // handleException lets pass, yields null rather than an empty enumeration.
            if (orbPlatformsMeta != null && "ORBPLATFORMS".equals(orbPlatformsMeta.getType()))
            {
                String[] names = (String[]) orbPlatformsMeta.getProperty("DisplayNames");
                for (int i = 0; i < names.length; i++)
                {
                    v.addElement(names[i]);
                }
                displayNames = v.elements();
                return displayNames;
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 200);
        }
        return displayNames;
    }

    @Override
    public Enumeration getOrbKeyList()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Enumeration orbKeys = null;
        Vector v = new Vector();
        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getOrbKeyList");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData orbPlatformsMeta = PvAdmElement.getFromURL(url);
            if (orbPlatformsMeta != null && "ORBPLATFORMS".equals(orbPlatformsMeta.getType()))
            {
                // Names holds the ORB keys, while getOrbDisplayNameList reads DisplayNames from
                // the same kind of reply.
                String[] keys = (String[]) orbPlatformsMeta.getProperty("Names");
                for (int i = 0; i < keys.length; i++)
                {
                    v.addElement(keys[i]);
                }
                orbKeys = v.elements();
                return orbKeys;
            }
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 199);
        }
        return orbKeys;
    }

    @Override
    public Hashtable getPermissions(int selection)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Hashtable perms = null;
        try
        {
            // Permissions are read from the administration resource given by getPermissionsURL,
            // with no type argument.
            perms = internalGetPermissions(getPermissionsURL(), null, selection);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 50);
        }
        return perms;
    }

    @Override
    protected URL getPermissionsURL()
    throws Exception
    {
        // Resolves the administration path read in the constructor against m_url.
        return AGC.buildRelativeUrl(m_url, m_ambryAdministration);
    }

    /**
     * Gets a set of properties for the Java Admin API object.
     * 
     * @return <code>Hashtable</code> of properties, or null if an error occurred.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public Hashtable getProperties()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Hashtable copy = null; // Null if error occurs
        boolean error = false;
        InputStream in = null;
        try
        {
            // The id from getClusterID goes into the query; the reply body is parsed with
            // java.util.Properties.load.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getProperties", "clusterId", String.valueOf(getClusterID()));
            URL propsURL = AGC.buildRelativeUrl(m_url, requestString);
            URLConnection uc = propsURL.openConnection();
            uc.connect();
            in = uc.getInputStream();
            // Server-side errors become exceptions here, before the body is parsed.
            AgoURLHelper.checkForServerError(propsURL, uc, in, null, 26);

            Properties properties = new Properties();
            properties.load(in);
            // m_props is replaced as a whole with the converted values, which getProperty then
            // serves; the caller receives the result of cloneProperties, not m_props itself.
            m_props = PvAdmServerProps.convertProperties(properties);
            copy = cloneProperties();
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 77);
        }
        finally
        {
            // The stream is closed even after a failure, and errors from close are ignored.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ex2)
                { }
            }
        }
        return copy;
    }

    /**
     * Gets a property associated with this object.
     * 
     * @param propName
     *                   Property to get.
     * @return Object The desired property.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public Object getProperty(String propName)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Prop Name could be underscored by caller, so just to be safe...
        propName = PvAdmServerProps.normalizePropertyName(propName);
        // The name is normalized before validation, so underscored forms map to the same key; a
        // name that fails validation throws.
        if (PvAdmServerProps.isValidProperty(propName, true) == null)
        {
            throw new AgoApplicationException(null, m_IC, 0,
                    propName, null);
        }

        // m_props is fetched only while it is empty, so later calls return cached values until
        // getProperties runs again.
        if (m_props.isEmpty())
        {
            getProperties();
        }
        return m_props.get(propName);
    }

    /**
     * Returns the list of <code>PvAdmResourceAdapter</code> configured on the server.
     * 
     * @see PvAdmResourceAdapter
     * @return Enumeration collection of <code>PvAdmResourceAdapter</code>
     */
    @Override
    public Enumeration getResourceAdapters()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector();

        try
        {
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration",
                    "getResourceAdapters");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData meta = PvAdmElement.getFromURL(url);

            // Only each child's Name is read; the adapter object is built from that name and this
            // server.
            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                String name = (String) child.getProperty("Name");
                PvAdmResourceAdapter ra = new PvAdmResourceAdapter(name, this);
                v.addElement(ra);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            PvAdmHelper.handleException(ex, m_IC, 329);
        }
        return v.elements();
    }

    /**
     * Returns a server console wrapper for this host.
     */
    @Override
    public AgiAdmServerConsole getServerConsole(PrintStream out)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The console is built on getServerURL rather than m_url, with the caller's stream for
        // output.
        return new PvAdmServerConsole(getServerURL(), out);
    }

    @Override
    public Enumeration getSessions()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector(); // Vector of AgiAdmSession

        try
        {
            URL url = AGC.buildRelativeUrl(m_url, "SilverStream/Sessions");
            MetaData parent = new MetaData();
            // The parsed tree is taken from getFromURL's return value; parent is the MetaData it
            // fills.
            MetaData meta = PvAdmElement.getFromURL(url, parent);

            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                PvAdmSession session = new PvAdmSession();
                session.initFromMetaData(child);
                v.addElement(session);
            }

        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 93);
        }
        return v.elements();
    }

    /**
     * Gets the Statistics associated with this object.
     * 
     * @return <code>com.syrorio.rts.adminapi.AgiAdmStatistics</code>.
     */
    @Override
    public AgiAdmStatistics getStatistics()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Same HTTP child lookup as getBuildDescription, but the matching entry is wrapped in
        // PvAdmStatistics; the result is null when no entry is named HTTP.
        PvAdmStatistics stats = null;
        String statsPath = AGC.getStatisticsPath();
        MetaData meta = null;
        MetaData child;
        String name;
        boolean found = false;
        try
        {
            meta = new MetaData();
            final String statsURL =
                    new StringBuffer(String.valueOf(this.getURL())).append(statsPath).toString();
            PvAdmElement.getFromURL(AgoURLHelper.createAgHttpURL(statsURL), meta);
            for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                name = child.getStringValue("Name");
                if ("HTTP".equals(name))
                {
                    found = true;
                    break;
                }
            }
            if (found)
            {
                stats = new PvAdmStatistics(child);
            }
            return stats;
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 159);
        }
        return stats;
    }

    @Override
    public Enumeration getSupportedHardwareSSLAcceleratorVendors(String dummy)
    throws AgoException
    {
        // A fixed table built locally with no server request; each entry is an array of three
        // strings.
        String[] ACS = { "ACSLib", "ACS smart card", "ACS" };
        String[] Arcot = { "ArcotLib", "wallet", "Arcot" };
        String[] CeloCom = { "CeloComLib", "CeloCom smart card", "Celo Communications Ltd." };
        String[] CryptoSwift = { "CryptoSwiftLib", "CryptoSwift PCI", "Rainbow Technologies" };
        String[] CryptoSwiftHSM = { "CryptoSwiftHSMLib", "CryptoSwift HSM", "Rainbow Technologies" };
        String[] Cyberflex = { "CyberflexLib", "Cyberflex", "SchlumbergerSema" };
        String[] Eracom = { "EracomLib", "CSA8000", "Eracom" };
        String[] eToken = { "eTokenLib", "eToken", "Aladdin" };
        String[] GemPlus = { "GemPlusLib", "GemSafe", "GemPlus" };
        String[] iKey = { "iKeyLib", "iKey1000", "Rainbow Technologies" };
        String[] SignaKey = { "SignaSureLib", "iKey2000", "Rainbow Technologies" };
        String[] Luna = { "LunaLib", "Luna CA/3", "Chrysalis-ITS" };
        String[] LunaXP = { "LunaXPLib", "LunaXP", "Chrysalis-ITS" };
        String[] nCipher = { "nCipherLib", "nFast and nForce", "nCipher Inc." };
        String[] SignaSure = { "SignaSureLib", "SignaSURE CIP", "Datakey" };
        String[] Spyrus = { "SpyrusLib", "Rosetta", "SPYRUS" };
        Vector v = new Vector();
        // The order of these additions is the order of the returned enumeration.
        v.add(ACS);
        v.add(Arcot);
        v.add(CeloCom);
        v.add(CryptoSwift);
        v.add(CryptoSwiftHSM);
        v.add(Cyberflex);
        v.add(Eracom);
        v.add(eToken);
        v.add(GemPlus);
        v.add(iKey);
        v.add(SignaKey);
        v.add(Luna);
        v.add(LunaXP);
        v.add(nCipher);
        v.add(SignaSure);
        v.add(Spyrus);
        return v.elements();
    }

    @Override
    public Enumeration getThreads()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Vector v = new Vector(); // Vector of AgiAdmThread

        try
        {
            // Threads come from the getThreads action, with each child initialising one
            // PvAdmThread.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "getThreads");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            MetaData parent = new MetaData();
            MetaData meta = PvAdmElement.getFromURL(url, parent);
            for (MetaData child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
            {
                PvAdmThread thread = new PvAdmThread();
                thread.initFromMetaData(child);
                v.addElement(thread);
            }

        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 94);
        }
        return v.elements();
    }

    /**
     * Returns the unique name of this machine, the String form of the URL
     */
    @Override
    public String getUniqueName()
    {
        // The full URL string, on which equals and hashCode both rely.
        return m_url.toString();
    }

    /**
     * Returns the world <code>Principal</code>
     * 
     * @return Principal The <code>Principal</code> corresponding to the
     *         server's idea of "All Users"
     */
    public Principal getWorldPrincipal()
    {
        return m_world;
    }

    /**
     * Returns a hash code value for the server.
     */
    @Override
    public int hashCode()
    {
        // Consistent with equals because both are computed from the unique name.
        return getUniqueName().hashCode();
    }

    /**
     * Imports server certificate in PKCS12 format.
     * 
     * @param strPKCS12
     *                      The certificate file to install (in PKCS12 format and
     *                      Base64 encoded).
     * @param strPass
     *                      Password to protect pkcs12.
     * @exception com.syrorio.rt.util.AgoException
     *                                                   App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public void importServerCertificateRSA(String strPKCS12, String strPass)
    throws AgoHTTPStatusException, AgoException, java.io.IOException
    {
        byte bPKCS12[] = null;

        try
        {
            // The argument must be Base64 text; a decoding failure is reported as invalid input
            // with the cause's text appended.
            bPKCS12 = Utils.fromBase64(strPKCS12);
        }
        catch (Exception e)
        {
            throw new com.syrorio.rt.util.AgoException(new StringBuffer(
                    "Invalid input: format is not Base64.\n").append(e.toString()).toString());
        }

        ByteArrayInputStream bis = null;
        Vector vCerts = null;
        ByteArrayOutputStream bosCert = null;
        ByteArrayOutputStream bosPK = null;

        try
        {
            bis = new ByteArrayInputStream(bPKCS12);
            // The same password opens the PKCS#12 container and later goes into
            // ServerCertificateInfo with the key; a wrong password and damaged data both reach the
            // catch below with one combined message.
            KeyPairPKCS12 pkcs12 = new KeyPairPKCS12(strPass, bis);
            PrivateKeyPKCS8 pkcs8 = pkcs12.getPrivateKeyPKCS8();

            vCerts = pkcs12.getCertificateChain();
            // First certificate is always the server certificate
            X509 x509 = (X509) vCerts.firstElement();
            // The first chain element is taken as the server certificate; it and the PKCS#8 key
            // are serialised to bytes for the verification step.
            bosCert = new ByteArrayOutputStream();
            x509.output(bosCert);
            bosPK = new ByteArrayOutputStream();
            pkcs8.output(bosPK);
            bis = null;
        }
        catch (Exception e)
        {
            throw new AgoException(new StringBuffer("Invalid input: wrong password")
                    .append(" or corrupt PKCS#12 Certificate.\n").append(e.toString()).toString());
        }

        byte data[];

        try
        {
            ServerCertificateInfo scinfo =
                    new ServerCertificateInfo(bosCert.toByteArray(), bosPK.toByteArray(), strPass);
            // The key pair is checked before the certificate's validity, so a mismatched key is
            // reported even when the certificate has also expired.
            if (!scinfo.verifyKeys())
            {
                String s = "Private Key does not match certificate";
                throw new com.syrorio.rt.util.AgoException(s);
            }
            if (!scinfo.verifyCertificate())
            {
                String s = "Invalid or expired certificate";
                throw new com.syrorio.rt.util.AgoException(s);
            }
            data = scinfo.getBytes();
        }
        catch (Throwable e)
        {
            // A cipher error whose message starts with this padding text is reported as a bad
            // private key password; any other error is rethrown with its toString as the message.
            final String filler = "crysec.CipherException: Invalid padding length";
            if (e.getMessage() != null && e.getMessage().startsWith(filler))
            {
                throw new com.syrorio.rt.util.AgoException("Invalid password for private key file.");
            }
            throw new com.syrorio.rt.util.AgoException(e.toString());
        }
        String strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "new");
        URL url = AGC.buildRelativeUrl(m_url, strRequest);
        MetaData meta = new MetaData();
        meta.setValue("Value", data);

        try
        {
            URL urlCA;
            MetaData metaCA;
            String strRequestCA;

            int iSize = vCerts.size();
            // Chain entries after index 0 are posted one by one as CA certificates before the
            // server certificate; for a three-entry chain, indexes 1 and 2 go to the Certificates
            // path and then the server bundle is sent. A failure stops the loop, and the server
            // certificate is then not sent.
            for (int i = 1; i < iSize; i++)
            {
                X509 x509CA = (X509) vCerts.get(i); // It is a CA certificate
                ByteArrayOutputStream bosCA = new ByteArrayOutputStream();
                x509CA.output(bosCA);

                strRequestCA = UrlStrings.buildActionRequest("SilverStream/Meta/Certificates", "new");
                urlCA = AGC.buildRelativeUrl(m_url, strRequestCA);
                metaCA = new MetaData();
                metaCA.setValue("Value", bosCA.toByteArray());
                MetaDataStreamer.toURL(metaCA, urlCA, null, 0);
            }

            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 85, true);
        }
    }

    /**
     * Installs a DSA server certificate on the server. The distinguished name and key size are sent to the server,
     * which generates the certificate.
     * 
     * @param strCN
     *                 Common Name
     * @param strO
     *                 Organization
     * @param strOU
     *                 Organization Unit
     * @param strL
     *                 Locality
     * @param strST
     *                 State or Province
     * @param strC
     *                 Country
     * @param iKeySize
     *                 Key size
     * @exception com.syrorio.rt.util.AgoException
     *                                                   App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public void installServerCertificateDSA(String strCN, String strO, String strOU, String strL, String strST,
            String strC, int iKeySize)
    throws AgoHTTPStatusException, AgoException
    {
        String strKeySize = (new Integer(iKeySize)).toString();
        // The distinguished name travels as form-encoded text in the Value bytes, each field
        // URL-encoded and RSA=false added; every field must be non-null because URLEncoder.encode
        // throws on null.
        String strContent = "CN=" + URLEncoder.encode(strCN) + "&O=" + URLEncoder.encode(strO) + "&OU="
                + URLEncoder.encode(strOU) + "&L=" + URLEncoder.encode(strL) + "&ST=" + URLEncoder.encode(strST)
                + "&C=" + URLEncoder.encode(strC) + "&KeySize=" + URLEncoder.encode(strKeySize) + "&RSA=false";
        MetaData meta = new MetaData();
        // String.getBytes uses the platform default charset; after URL encoding the text is plain
        // ASCII.
        meta.setValue("Value", strContent.getBytes());
        String strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "DN");
        URL url = AGC.buildRelativeUrl(m_url, strRequest);

        try
        {
            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 83, true);
        }

    }

    /**
     * First step of installing a RSA server certificate. The distinguished name and key size are sent to the server,
     * and a certificate signing request is fetched back. The certificate issued for it is then installed with
     * installServerCertificateRSAStep2.
     * 
     * @param strCN
     *                 Common Name
     * @param strO
     *                 Organization
     * @param strOU
     *                 Organization Unit
     * @param strL
     *                 Locality
     * @param strST
     *                 State or Province
     * @param strC
     *                 Country
     * @param iKeySize
     *                 Key size
     * @return csr Corresponding to the entered values.
     * @exception com.syrorio.rt.util.AgoException
     *                                                   App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public String installServerCertificateRSAStep1(String strCN, String strO, String strOU, String strL, String strST,
            String strC, int iKeySize)
    throws AgoHTTPStatusException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedMetaDataException,
    AgoException, IOException
    {
        String strKeySize = (new Integer(iKeySize)).toString();
        // Same form body as the DSA install but with RSA=true; posting it to the DN action is the
        // first of the two requests this method makes.
        String strContent = "CN=" + URLEncoder.encode(strCN) + "&O=" + URLEncoder.encode(strO) + "&OU="
                + URLEncoder.encode(strOU) + "&L=" + URLEncoder.encode(strL) + "&ST=" + URLEncoder.encode(strST)
                + "&C=" + URLEncoder.encode(strC) + "&KeySize=" + URLEncoder.encode(strKeySize) + "&RSA=true";
        MetaData meta = new MetaData();
        meta.setValue("Value", strContent.getBytes());
        String strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "DN");
        URL url = AGC.buildRelativeUrl(m_url, strRequest);

        try
        {
            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 83, true);
        }

        // Now we can generate a CSR.
        strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "CSR", "host",
                URLEncoder.encode(strCN));
        // The CSR is fetched for the host named by the encoded common name, the same value just
        // posted in the form body.
        url = AGC.buildRelativeUrl(m_url, strRequest);

        try
        {
            meta = MetaDataParser.fromURL(url);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 83, true);
        }

        // meta is null here only if the parse failed and handleException returned; otherwise the
        // CSR text is the Value string.
        if (meta != null)
        {
            strContent = meta.getStringValue("Value");
        }
        else
        {
            strContent = null;
        }
        return strContent;
    }

    /**
     * Installs a RSA server certificate issued for the request created by installServerCertificateRSAStep1.
     * 
     * @param strCert
     *                    Certificate
     * @exception com.syrorio.rt.util.AgoException
     *                                                 App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public void installServerCertificateRSAStep2(String strCert)
    throws AgoHTTPStatusException, AgoException
    {
        // The certificate text is posted as the Value of a MetaData to the cert action; no check
        // against the step 1 request is made on this side.
        String strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "cert");
        URL url = AGC.buildRelativeUrl(m_url, strRequest);
        MetaData meta = new MetaData();
        meta.setValue("Value", strCert);

        try
        {
            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 83, true);
        }
    }

    /**
     * Installs a RSA server certificate. The certificate and the private key have already been generated by
     * third-party.
     * 
     * @param strCert
     *                        Certificate
     * @param bPrivateKey
     *                        Private Key corresponding to the certificate
     * @param strPrivateKeyPassword
     *                        Password to protect the private key
     * @exception com.syrorio.rt.util.AgoException
     *                                                     App server Exception.
     * @see AgiAdmServer
     */
    @Override
    public void installServerCertificateRSAWithPrivateKey(String strCert, byte[] bPrivateKey,
            String strPrivateKeyPassword)
    throws AgoHTTPStatusException, AgoException
    {
        byte data[] = null;

        try
        {
            // Make sure everything is according to the spec
            ServerCertificateInfo scinfo =
                    new ServerCertificateInfo(ASN1FormatHelper.decodeBase64Cert(strCert), bPrivateKey, strPrivateKeyPassword);

            if (!scinfo.verifyKeys())
            {
                String s = "Private Key does not match certificate";
                throw new com.syrorio.rt.util.AgoException(s);
            }
            if (!scinfo.verifyCertificate())
            {
                String s = "Invalid or expired certificate";
                throw new com.syrorio.rt.util.AgoException(s);
            }
            // Now do the install
            data = scinfo.getBytes();
        }
        catch (Throwable e)
        {
            final String filler = "crysec.CipherException: Invalid padding length";
            if (e.getMessage() != null && e.getMessage().startsWith(filler))
            {
                throw new com.syrorio.rt.util.AgoException("Invalid password for private key file.");
            }
            throw new com.syrorio.rt.util.AgoException(e.toString());
        }
        // The verified bundle is posted to the new action, as in importServerCertificateRSA, but
        // no CA certificates are uploaded first.
        String strRequest = UrlStrings.buildActionRequest("SilverStream/Meta/ServerCertificate", "new");
        URL url = AGC.buildRelativeUrl(m_url, strRequest);
        MetaData meta = new MetaData();
        meta.setValue("Value", data);

        try
        {
            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 83, true);
        }
    }

    protected void internalAddCertificate(MetaData meta)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // Runs when the queued AddCertificate change fires; the MetaData built by
            // addCertificate, with the file bytes as Value, is posted to the create action.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Meta/Certificates", "create");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            PvAdmElement.postToURL(meta, url, null, 0, null, true);
        }
        catch (Exception ex)
        {
            // status stays 0 for exceptions that carry no HTTP status, so only real 409 or 406
            // replies get their own application messages; anything else is wrapped as
            // unrecoverable rather than passed to handleException.
            int status = 0;
            if (ex instanceof AgoHTTPStatusException)
            {
                status = ((AgoHTTPStatusException) ex).getStatus();
            }
            // 409: conflict
            if (status == 409)
            {
                throw new AgoApplicationException(null, m_IC,
                        46);
            }
            // 406: not acceptable
            if (status == 406)
            {
                throw new AgoApplicationException(null, m_IC,
                        47);
            }
            throw new AgoUnrecoverableSystemException(ex, m_IC, 82);
        }
    }

    protected void internalDeleteCertificate(MetaData meta)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // Posts the MetaData queued by deleteCertificate, with the id in its child, to the
            // delete action.
            String requestString = UrlStrings.buildActionRequest("SilverStream/Meta/Certificates", "delete");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            PvAdmElement.postToURL(meta, url, null, 0, null, true);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 90, true);
        }
    }

    /**
     * Method is called as a result of a call to fireChanges. This method should not be called directly.
     */
    protected void internalDeleteLicense(String license)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The license arrives unchecked from deleteLicense, so the empty check happens here, at
        // save time.
        if (StringMisc.isEmpty(license))
        {
            throw new AgoApplicationException(null, m_IC, 1);
        }
        try
        {
            // The license is stored in a child under a new root, and the root is what gets posted:
            // the same child-holds-the-value layout that deleteCertificate builds.
            MetaData meta = new MetaData();
            MetaData root = new MetaData();
            root.addChild(meta);
            meta.setValue("Value", license);
            String requestString = UrlStrings.buildActionRequest("SilverStream/Meta/Licenses", "delete");
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            PvAdmElement.postToURL(root, url, null, 0, null, true);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 89, true);
        }
    }

    /**
     * Sends the mail accounts registered by setMailAccounts to the server; called when the changes are fired.
     */
    protected void internalSetMailAccounts(Enumeration accounts)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        String request = ""; // ServerName|Port|User
        // Name|Password|Protocol|Mailopt
        try
        {
            // j counts the accounts already written, so a separator goes before every account but
            // the first; two accounts give server1|port1|user1|pass1|proto1|opt1|server2|..., six
            // fields each.
            int j = 0; // count of mail accounts

            while (accounts.hasMoreElements())
            {
                Object obj = accounts.nextElement();
                if (!(obj instanceof AgiAdmMailAccount))
                {
                    // An element that is not an AgiAdmMailAccount aborts the whole save, so no
                    // partial list is sent.
                    throw new AgoApplicationException(null, m_IC, 0, obj.toString(), null);
                }

                AgiAdmMailAccount account = (AgiAdmMailAccount) obj;
                if (j >= 1)
                {
                    request = request + '|';
                }
                String strServer = account.getServerName();
                String strPort = Integer.toString(account.getPort());
                // The user name is always URL-encoded, while the password is encoded only when
                // non-empty; getMailAccounts decodes both fields.
                String strUser = URLEncoder.encode(account.getUserName());
                String strPassword = account.getPassword();
                if (!StringMisc.isEmpty(strPassword))
                {
                    strPassword = URLEncoder.encode(strPassword);
                }
                String strProtocol = account.getProtocol();
                String strMailopt = account.getMailopt();

                PvAdmMailAccount pvAcct = null;
                String secret = null;
                if (account instanceof PvAdmMailAccount)
                {
                    pvAcct = (PvAdmMailAccount) account;
                    secret = pvAcct.getSecret();
                    // An empty password on an account whose password was not changed falls back to
                    // the stored secret, encoded unless empty, so accounts read by getMailAccounts
                    // and saved again keep their passwords.
                    if (StringMisc.isEmpty(strPassword) && !pvAcct.getPwdChanged())
                    {
                        strPassword = StringMisc.isEmpty(secret) ? secret : URLEncoder.encode(secret);
                    }
                }
                else
                {
                    // Only PvAdmMailAccount instances get past this point, even though the
                    // interface check above already passed.
                    throw new AgoApplicationException(null, m_IC, 0, account.toString(), null);
                }
                // Server, port, protocol, user and mail option are required for every account; the
                // password is the one field allowed to be empty.
                if (StringMisc.isEmpty(strServer) || StringMisc.isEmpty(strPort) || StringMisc.isEmpty(strProtocol)
                        || StringMisc.isEmpty(strUser) || StringMisc.isEmpty(strMailopt))
                {
                    throw new AgoApplicationException(null, m_IC, 1);
                }

                request =
                        request + strServer + '|' + strPort + '|' + strUser + '|' + strPassword + '|' + strProtocol + '|'
                                + strMailopt;
                j++;
            }
            String requestString =
                    UrlStrings.buildActionRequest("SilverStream/Administration", "setPopUsers", "value", request);
            // All accounts go to the server in a single setPopUsers request built from the joined
            // string.
            PvAdmServerHelper.sendAdministrationRequest(requestString, this);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 91, true);
        }
    }

    /**
     * Returns true if this server object is currently alive.
     * 
     * @param useOnlyHTTP
     *                      passed on to the server session's alive check.
     */
    public boolean isAlive(boolean useOnlyHTTP)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean alive = false;

        try
        {
            // Opens a runtime session for the server URL and asks it whether the server is alive,
            // forwarding useOnlyHTTP unchanged.
            AgrServerSession session = AgRuntime.connect(m_url);
            alive = session.isServerAlive(useOnlyHTTP);
        }
        catch (Exception ex)
        {
            // A cancelled login still counts as alive and a security exception is rethrown; any
            // other failure means not alive.
            if (PvAdmHelper.userCancelledLogin(ex))
            {
                alive = true;
            }
            else if (ex instanceof AgoSecurityException)
            {
                throw (AgoSecurityException) ex;
            }
            else
            {
                alive = false;
            }
        }
        return alive;
    }

    @Override
    public boolean isAuthorized(AgoPermission[] neededPerms, AgiAdmSession session)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Checks the needed permissions against this element's name through internalIsAuthorized.
        return internalIsAuthorized(neededPerms, m_name);
    }

    /**
     * Returns true if this server is compatible with this admin api. Only the version of the server is compared.
     */
    public boolean isCompatible()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean compatible = false;

        try
        {
            // A completed exchangeVersionInfo sets true. An AgoVersionUnsupportedException leaves
            // false without reporting anything, and other failures go to handleException.
            Object[] result = AgoURLHelper.exchangeVersionInfo(getURL());
            @SuppressWarnings("unused")
            AgVersionNumber num = (AgVersionNumber) result[0];
            compatible = true;

        }

        catch (Exception ex)
        {
            if (!(ex instanceof AgoVersionUnsupportedException))
            {
                PvAdmHelper.handleException(ex, m_IC, 49);

            }
        }
        return compatible;
    }

    /**
     * Returns true if and only if the given principal represents the world principal.
     */
    public boolean isWorldPrincipal(Principal principal)
    {
        boolean isworld = false;

        // A null principal is never the world principal; otherwise m_world's equals decides.
        if (principal != null && m_world.equals(principal))
        {
            isworld = true;
        }
        return isworld;
    }

    private PvAdmLicense licenseFromMetaData(MetaData meta)
    {
        // A license is carried only as its Value string.
        String licenseString = meta.getStringValue("Value");
        return new PvAdmLicense(licenseString);
    }

    /**
     * Forces the server to log in the user. Returns false if the user cancelled the login.
     */
    public boolean loginUser()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        boolean ret = true;
        InputStream in = null;
        try
        {
            // The login location comes from the ini with no default; the connection is only
            // checked for a server error, and no body is read.
            URL url = AGC.buildRelativeUrl(m_url, AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Login"));
            URLConnection uc = url.openConnection();
            uc.connect();
            AgoURLHelper.checkForServerError(url, uc, null, null, 26);
        }
        catch (Exception ex)
        {
            // A cancelled login makes the method return false instead of raising; other failures
            // go through handleException.
            if (!PvAdmHelper.userCancelledLogin(ex))
            {
                PvAdmHelper.handleException(ex, m_IC, 75);
            }
            else
            {
                ret = false;
            }
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex2)
            { }
        }
        return ret;
    }

    /**
     * Logs out the current user from the application server.
     * 
     * @see #loginUser()
     */
    public void logoutUser()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // Same request as loginUser but to the logout location from the ini, and a cancelled
            // login gets no special handling.
            URL url = AGC.buildRelativeUrl(m_url, AGC.getStringFromIni("com.syrorio.srv.ambry.Location.Logout"));
            URLConnection uc = url.openConnection();
            uc.connect();
            AgoURLHelper.checkForServerError(url, uc, null, null, 26);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 76);
        }
    }

    /**
     * Builds a <code>Group</code> object from a fully qualified group name. The realm of the name decides the type
     * of the group; the world group name returns the world principal.
     * 
     * @param groupName
     *                      Fully qualified name of the <code>Group</code>.
     * @see java.security.acl.Group
     * @exception AgoBadPrincipalException
     *                                Unable to comprehend the requested Principal name.
     */
    public Group parseGroup(String groupName)
    throws AgoBadPrincipalException
    {
        // Empty names are rejected with an application error before any parsing.
        if (StringMisc.isEmpty(groupName))
        {
            throw new AgoApplicationException(null, m_IC, 1);
        }

        // Realms are tried in a fixed order. NT, LDAP and NIS+ groups record the name's authority
        // under their own key, and SilverGroup is built with a null info table.
        AgoPrincipalName pname = new AgoPrincipalName(groupName);
        String type = null;
        if (pname.inSSRealm())
        {
            type = "SilverGroup";
        }
        else if (pname.inNTRealm())
        {
            type = "NTGroup";
        }
        else if (pname.inLDAPRealm())
        {
            type = "LDAPGroup";
        }
        else if (pname.inNisPlusRealm())
        {
            type = "NISPLUSGroup";
        }
        else
        {
            // Outside the known realms only the world group name, compared ignoring case, is
            // accepted; it returns the shared m_world rather than a new object.
            if (groupName.equalsIgnoreCase("SYS\\\\World"))
            {
                return (Group) getWorldPrincipal();
            }
            throw new AgoBadPrincipalException(null, m_IC, 101, null, null);
        }

        Hashtable groupInfo = null;
        if (type.equals("NTGroup"))
        {
            groupInfo = new Hashtable();
            String domain = pname.getAuthority();
            groupInfo.put("DomainName", domain);
        }
        else if (type.equals("LDAPGroup"))
        {
            groupInfo = new Hashtable();
            String ldapServer = pname.getAuthority();
            groupInfo.put("LDAPServer", ldapServer);
        }
        else if (type.equals("NISPLUSGroup"))
        {
            groupInfo = new Hashtable();
            String nisPlusServer = pname.getAuthority();
            groupInfo.put("NISPLUSServer", nisPlusServer);
        }
        return new PvAdmGroup(groupName, type, groupInfo, m_server);
    }

    /**
     * Builds a user <code>Principal</code> from a fully qualified user name. The realm of the name decides the type
     * of the user.
     * 
     * @param user
     *                     Fully qualified name of the user.
     * @see java.security.Principal
     * @exception AgoBadPrincipalException
     *                                Unable to comprehend the requested Principal name.
     * @return Principal The new <code>Principal</code>
     */
    public Principal parseUser(String user)
    throws AgoBadPrincipalException
    {
        if (StringMisc.isEmpty(user))
        {
            throw new AgoApplicationException(null, m_IC, 1);
        }

        // Same realm order as parseGroup, plus the certificate realm; users have no world
        // fallback, so any other name throws.
        AgoPrincipalName pname = new AgoPrincipalName(user);
        String type = null;
        if (pname.inSSRealm())
        {
            type = "SilverUser";
        }
        else if (pname.inNTRealm())
        {
            type = "NTUser";
        }
        else if (pname.inLDAPRealm())
        {
            type = "LDAPUser";
        }
        else if (pname.inNisPlusRealm())
        {
            type = "NISPLUSUser";
        }
        else if (pname.inCertRealm())
        {
            type = "CertificateUser";
        }
        else
        {
            throw new AgoBadPrincipalException(null, m_IC, 100, null, null);
        }

        // Only NT, LDAP and NIS+ users get an info table; SilverUser and CertificateUser are built
        // with null.
        Hashtable userInfo = null;

        if (type.equals("NTUser"))
        {
            userInfo = new Hashtable();
            String domain = pname.getAuthority();
            userInfo.put("DomainName", domain);
        }
        else if (type.equals("LDAPUser"))
        {
            userInfo = new Hashtable();
            String ldapServer = pname.getAuthority();
            userInfo.put("LDAPServer", ldapServer);
        }
        else if (type.equals("NISPLUSUser"))
        {
            userInfo = new Hashtable();
            String nisPlusServer = pname.getAuthority();
            userInfo.put("NISPLUSServer", nisPlusServer);
        }

        return new PvAdmUser(user, type, userInfo, m_server); // PvAdmUser object.
    }

    @Override
    public void resetMinMaxDatabaseConnections(boolean reset_min, boolean reset_max, boolean reset_sysmin,
            boolean reset_sysmax, AgiAdmDatabase db)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        PvAdmServerHelper.resetMinMaxDatabaseConnections(reset_min, reset_max, reset_sysmin, reset_sysmax, db, this);
    }

    @Override
    public void saveChanges()
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // Sends every queued change through the change manager. On an
            // AgoUnrecoverableSystemException the queue is cleared before rethrowing, so the
            // failed batch is not sent again; other exceptions propagate with the queue left as it
            // was.
            m_chgMgr.fireChanges();
        }
        catch (AgoUnrecoverableSystemException e)
        {
            m_chgMgr.clearChanges();
            throw e;
        }
    }

    @Override
    public void setCipherSuites(Enumeration ciphers)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        PvAdmServerHelper.setCipherSuites(ciphers, this);
    }

    @Override
    public void setDefaultUrl(String dbName, String newDefaultUrl)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // Unlike clearDefaultUrl, the new URL travels as MetaData in the request body, while
        // dbName stays in the query string.
        String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", "setDefaultUrl");
        MetaData meta = new MetaData();
        if (dbName != null)
        {
            requestString = requestString + "&dbName=" + URLEncoder.encode(dbName);
        }
        URL url = AGC.buildRelativeUrl(m_url, requestString);
        meta.setValue("URL", newDefaultUrl);
        try
        {
            MetaDataStreamer.toURL(meta, url, null, 0);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 336, true);
        }
    }

    /**
     * @param accounts
     *                     - a set of AgiAdmMailAccount objects
     */
    @Override
    public void setMailAccounts(Enumeration accounts)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // We just send off the change. It will be validated on
        // fireChanges. A typical exception is null or empty fields.
        Hashtable change = new Hashtable();
        // The Enumeration itself is queued, not its contents, so the caller must not walk it
        // before saveChanges; it is consumed once, when the change fires.
        change.put("SetMailAccounts", accounts);
        m_chgMgr.registerChange(this, 3, change, null);
    }

    @Override
    public void setPermissions(Hashtable perms)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            // The permissions URL is resolved now and queued with a null second entry;
            // doSetPermissions later takes a URL and a type, matching this pair.
            Object[] params = new Object[2];
            params[0] = getPermissionsURL();
            params[1] = null;
            m_chgMgr.registerChange(this, 2, perms, params);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 51, true);
        }
    }

    /**
     * Sets a set of properties on the server.
     * 
     * @param props
     *                  <code>Hashtable</code> of properties and their values.
     */
    @Override
    public void setProperties(Hashtable props)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // We just send off the change. It will be validated on
        // fireChanges.
        m_chgMgr.registerChange(this, 1, props, null);
    }

    /**
     * Sets a property associated with this object.
     * 
     * @param propName
     *                      Property to be set.
     * @param propVal
     *                      Object which the property should be set to.
     * @exception AgoUnrecoverableSystemException
     *                                Something bad happened.
     * @exception AgoSecurityException
     *                                Security didn't let the call succeed.
     */
    @Override
    public void setProperty(String propName, Object propVal)
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        Hashtable props = new Hashtable();
        props.put(propName, propVal);
        // A single property becomes a one-entry table queued like setProperties; the name is
        // neither normalized nor validated until the change fires.
        m_chgMgr.registerChange(this, 1, props, null);
    }

    @Override
    public void shutdown(boolean restart, String options[][])
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        // The two-argument form never deactivates: it is shutdown(false, restart, options).
        shutdown(false, restart, options);
    }

    @Override
    public void shutdown(boolean deactivate, boolean restart, String options[][])
    throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        try
        {
            String action = null;
            String request = null;

            // Four actions result: deactivate with restart gives deactivateRestart, deactivate
            // alone gives deactivateShutdown, restart alone gives restart, and neither gives
            // shutdown.
            if (deactivate)
            {
                action = (restart) ? "deactivateRestart" : "deactivateShutdown";
            }
            else
            {
                action = (restart) ? "restart" : "shutdown";

            }
            String requestString = UrlStrings.buildActionRequest("SilverStream/Administration", action);
            URL url = AGC.buildRelativeUrl(m_url, requestString);
            StringBufferInputStream dummy = new StringBufferInputStream(" ");
            PvAdmElement.postUpload(url, dummy, "text/plain", 1);
        }
        catch (Exception ex)
        {
            PvAdmHelper.handleException(ex, m_IC, 87, true);
        }
    }

    /**
     * @return String - String representation of PvAdmServer object.
     */
    @Override
    public String toString()
    {
        // Starts like Object.toString with the class name and hexadecimal hash, but the hash comes
        // from the URL string; a message built from the URL is appended.
        String str =
                new StringBuffer(String.valueOf(getClass().getName())).append("@")
                        .append(Integer.toHexString(hashCode())).append(": ").toString();
        str =
                new StringBuffer(String.valueOf(str)).append(
                        m_IC.buildMessage(239, m_url.toString(), null))
                        .toString();
        return str;
    }
}
