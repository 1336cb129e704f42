/*
 * Presents the running AgHttpd to the sessions and to administration through the AgiServer
 * interface. The identity, URL, session and database members read straight from the server object,
 * the webbase manager or AmbryThread. The administration members work against two stores: the
 * webmaster's log tables, read and cleared over one borrowed webmaster connection that is handed
 * back in a finally block, and the stored server settings, reached through AgServerSettings. SQL
 * and settings failures come out as AgoUnrecoverableSystemException. A property change is written
 * to the stored settings first and only then mirrored into the running server's properties under
 * the settings prefix.
 */
package com.syrorio.srv.daemon;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPStatusException;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoSystemDatabaseException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.acl.AgoBadPrincipalException;
import com.syrorio.rts.acl.AgoPermission;
import com.syrorio.rts.adminapi.AgiAdmCertificate;
import com.syrorio.rts.adminapi.AgiAdmConnectionPool;
import com.syrorio.rts.adminapi.AgiAdmDatabase;
import com.syrorio.rts.adminapi.AgiAdmElementBase;
import com.syrorio.rts.adminapi.AgiAdmJTS;
import com.syrorio.rts.adminapi.AgiAdmMailAccount;
import com.syrorio.rts.adminapi.AgiAdmServerConsole;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.rts.adminapi.AgiAdmStatistics;
import com.syrorio.rts.rtsutil.AgLogHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.api.AgiCluster;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiMailAccount;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.security.AgGroup;
import com.syrorio.srv.security.AgUser;
import com.syrorio.srv.security.WorldGroup;
import com.syrorio.srv.sql.AgConnection;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Group;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The server object (AgHttpd) as the sessions and the administration see it: AgiServer cannot be
 * implemented by AgHttpd itself, because AgiHttpd and AgiServer declare getURL and getStatistics
 * with different result types. The members that nothing in this server calls say so when called.
 */
class AgServerAdmin implements AgiServer
{
    /**
     * The server behind every pass-through member; set once at construction.
     */
    private final AgHttpd m_httpd;
    /**
     * A single WorldGroup per admin object, which getWorldPrincipal hands out each time.
     */
    private final WorldGroup m_world = new WorldGroup();

    AgServerAdmin(AgHttpd httpd)
    {
        m_httpd = httpd;
    }

    public void errlog(String s) { m_httpd.errlog(s); }
    public AgiSession getServerSession() { return m_httpd.getServerSession(); }
    public Enumeration getDBNames() { return AgWebbaseMgr.getWebbaseMgr().getDBNames(); }
    public AgiDatabase getDatabase(String name) { return AgWebbaseMgr.getWebbaseMgr().getDatabase(name); }
    public Enumeration getDatabases() { return AgWebbaseMgr.getWebbaseMgr().getDatabases(); }
    /**
     * The principal comes from AmbryThread at call time, not from any field of this object.
     */
    public Principal getCurrentPrincipal() { return AmbryThread.getCurrentPrincipal(); }
    public Principal getWorldPrincipal() { return m_world; }
    /**
     * Matches by name rather than by identity, so any principal named WorldGroup.NAME counts, not
     * only m_world; null gives false.
     */
    public boolean isWorldPrincipal(Principal p) { return p != null && WorldGroup.NAME.equals(p.getName()); }

    /**
     * An unknown name raises AgoBadPrincipalException instead of returning null, so a caller that
     * gets a result always gets an AgUser.
     */
    public Principal parseUser(String user) throws AgoBadPrincipalException
    {
        AgUser u = AgUser.getUser(user);
        if (u == null)
            throw new AgoBadPrincipalException(user);
        return u;
    }

    /**
     * The same rule for groups: an unknown name throws, so the result is never null.
     */
    public Group parseGroup(String group) throws AgoBadPrincipalException
    {
        AgGroup g = AgGroup.getGroup(group);
        if (g == null)
            throw new AgoBadPrincipalException(group);
        return g;
    }

    public int getClusterID() { return m_httpd.getClusterID(); }
    /**
     * The host:port string of the running server, which getElementName and getUniqueName also
     * return unchanged.
     */
    public String getName() { return m_httpd.getHost() + ":" + m_httpd.getLocalPort(); }
    public String getElementName() { return getName(); }
    public String getUniqueName() { return getName(); }
    public String getType() { return SERVER; }

    /**
     * A server URL string that does not parse gives null rather than an exception, and
     * getServerURL passes that null on.
     */
    public URL getURL()
    {
        try {
            return new URL(m_httpd.getURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public URL getServerURL() { return getURL(); }
    public Enumeration getSessions() { return m_httpd.getSessions(); }
    /**
     * The deeply flag is ignored: the server counts as alive whenever the webbase manager has a
     * webmaster.
     */
    public boolean isAlive(boolean deeply) { return AgWebbaseMgr.getWebbaseMgr().getWebmaster() != null; }
    public boolean isCompatible() { return true; }
    public File getServerInstallDirectory() { return m_httpd.getRootDirectory(); }
    /**
     * No cluster: null here, and an empty enumeration from getClusters.
     */
    public AgiCluster getCluster() { return null; }
    public Enumeration getClusters() { return new Vector().elements(); }

    /**
     * From here to the second shutdown, each method throws UnsupportedOperationException with its
     * own name as the message, whatever its arguments. That exception is unchecked, so callers get
     * it instead of any of the declared exceptions.
     */
    public boolean isAuthorized(AgoPermission[] a0, AgiAdmSession a1)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("isAuthorized");
    }

    public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("loginUser");
    }

    public byte[] exportPrivateKeyRSA(String a0, String a1)
        throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException
    {
        throw new UnsupportedOperationException("exportPrivateKeyRSA");
    }

    public AgiAdmCertificate getCertificateObject()
    {
        throw new UnsupportedOperationException("getCertificateObject");
    }

    public AgiAdmConnectionPool addConnectionPool(String a0, String a1, Hashtable a2)
        throws AgoSystemDatabaseException, AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("addConnectionPool");
    }

    public AgiAdmElementBase getChild(String a0, String a1, Hashtable a2)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getChild");
    }

    public AgiAdmElementBase getElement(String a0, String a1, Hashtable a2)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getElement");
    }

    public AgiAdmJTS getJTSAdmin() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getJTSAdmin");
    }

    public AgiAdmMailAccount getMailAccountObject()
    {
        throw new UnsupportedOperationException("getMailAccountObject");
    }

    public AgiAdmServerConsole getServerConsole(PrintStream a0)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getServerConsole");
    }

    public AgiAdmStatContainer getStatServer() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getStatServer");
    }

    public AgiAdmStatElement getStatElement(String a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getStatElement");
    }

    public AgiAdmStatSet getStatSet()
    {
        throw new UnsupportedOperationException("getStatSet");
    }

    public AgiAdmStatistics getStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getStatistics");
    }

    public AgiMailAccount getMailAccount(String a0)
    {
        throw new UnsupportedOperationException("getMailAccount");
    }

    public Object getProperty(String a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getProperty");
    }

    public String exportServerCertificateRSA(String a0, String a1)
        throws MalformedMetaDataException, AgoUnrecoverableSystemException, AgoSecurityException, AgoException, IOException
    {
        throw new UnsupportedOperationException("exportServerCertificateRSA");
    }

    public String getBuildDescription() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getBuildDescription");
    }

    public String getSubtype()
    {
        throw new UnsupportedOperationException("getSubtype");
    }

    public String installServerCertificateRSAStep1(String a0, String a1, String a2, String a3, String a4, String a5, int a6)
        throws AgoHTTPStatusException, AgoUnrecoverableSystemException, AgoSecurityException, MalformedMetaDataException,
            AgoException, IOException
    {
        throw new UnsupportedOperationException("installServerCertificateRSAStep1");
    }

    public Acl createAcl()
    {
        throw new UnsupportedOperationException("createAcl");
    }

    public AclEntry createAclEntry()
    {
        throw new UnsupportedOperationException("createAclEntry");
    }

    public Enumeration getCacheManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getCacheManagerGroups");
    }

    public Enumeration getCertificates() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getCertificates");
    }

    public Enumeration getCertificates(int a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getCertificates");
    }

    public Enumeration getChildren(int a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getChildren");
    }

    public Enumeration getCipherSuites(int a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getCipherSuites");
    }

    public Enumeration getConnectionPools(int a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getConnectionPools");
    }

    public Enumeration getDatabaseDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getDatabaseDriverList");
    }

    public Enumeration getDatabasePlatformList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getDatabasePlatformList");
    }

    public Enumeration getDispatcherGroups() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getDispatcherGroups");
    }

    public Enumeration getJdbcDriverList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getJdbcDriverList");
    }

    public Enumeration getLdsKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getLdsKeyList");
    }

    public Enumeration getLicenses() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getLicenses");
    }

    public Enumeration getLoadManagerGroups() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getLoadManagerGroups");
    }

    public Enumeration getMailAccounts() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getMailAccounts");
    }

    public Enumeration getOrbDisplayNameList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getOrbDisplayNameList");
    }

    public Enumeration getOrbKeyList() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getOrbKeyList");
    }

    public Enumeration getResourceAdapters() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getResourceAdapters");
    }

    public Enumeration getSupportedHardwareSSLAcceleratorVendors(String a0) throws AgoException
    {
        throw new UnsupportedOperationException("getSupportedHardwareSSLAcceleratorVendors");
    }

    public Enumeration getThreads() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getThreads");
    }

    public Enumeration getVariables(AgoPermission a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getVariables");
    }

    public Hashtable getPermissions(int a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("getPermissions");
    }

    public void addCertificate(String a0, String a1) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("addCertificate");
    }

    public void addChild(String a0, String a1, Hashtable a2)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("addChild");
    }

    public void cancelChanges() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("cancelChanges");
    }

    public void deactivate() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("deactivate");
    }

    public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("delete");
    }

    public void deleteCertificate(AgiAdmCertificate a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("deleteCertificate");
    }

    public void deleteIdleDatabaseConnections() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("deleteIdleDatabaseConnections");
    }

    public void deleteLicense(String a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("deleteLicense");
    }

    public void importServerCertificateRSA(String a0, String a1)
        throws AgoHTTPStatusException, AgoException, IOException
    {
        throw new UnsupportedOperationException("importServerCertificateRSA");
    }

    public void installServerCertificateDSA(String a0, String a1, String a2, String a3, String a4, String a5, int a6)
        throws AgoHTTPStatusException, AgoException
    {
        throw new UnsupportedOperationException("installServerCertificateDSA");
    }

    public void installServerCertificateRSAStep2(String a0) throws AgoHTTPStatusException, AgoException
    {
        throw new UnsupportedOperationException("installServerCertificateRSAStep2");
    }

    public void installServerCertificateRSAWithPrivateKey(String a0, byte[] a1, String a2)
        throws AgoHTTPStatusException, AgoException
    {
        throw new UnsupportedOperationException("installServerCertificateRSAWithPrivateKey");
    }

    public void logoutUser() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("logoutUser");
    }

    public void resetMinMaxDatabaseConnections(boolean a0, boolean a1, boolean a2, boolean a3, AgiAdmDatabase a4)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("resetMinMaxDatabaseConnections");
    }

    public void saveChanges() throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("saveChanges");
    }

    public void setCipherSuites(Enumeration a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("setCipherSuites");
    }

    public void setMailAccounts(Enumeration a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("setMailAccounts");
    }

    public void setPermissions(Hashtable a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("setPermissions");
    }

    public void setProperties(Hashtable a0) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("setProperties");
    }

    public void shutdown(boolean a0, boolean a1, String[][] a2)
        throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("shutdown");
    }

    public void shutdown(boolean a0, String[][] a1) throws AgoUnrecoverableSystemException, AgoSecurityException
    {
        throw new UnsupportedOperationException("shutdown");
    }

    // The administration's members (A1, A2, A4), which AgAdminHandler answers the client with.

    /** The default URL setting; per database it is a DBPROPERTY {_DbName, Value} of the setting. */
    static final String PROP_DEFAULT_URL = "com.syrorio.srv.defaultURL";

    /**
     * The columns of each log table of the webmaster, by the position of the client's labels
     * (rts/rtsutil/AgLogHelper): after the message ID, which the tables do not have (null: a label
     * that the table has no column for).
     */
    private static final String[][] LOG_COLUMNS = {
        {AgLogHelper.LOG_TABLE_HTTP, "LogTime", "UserName", "TimeZone", "Host", "IPAddr", "Request", "URL", "Version", "Status", "Bytes", "Message"},
        {AgLogHelper.LOG_TABLE_ERROR, "LogTime", "UserName", null, "Host", null, null, null, null, "Message"},
        {AgLogHelper.LOG_TABLE_TRACE, "Message"}};

    /**
     * Finds the column row whose first entry matches the table name, ignoring case, so this array
     * decides which tables the log members accept.
     */
    private static String[] logColumns(String table)
    {
        for (int i = 0; i < LOG_COLUMNS.length; i++)
            if (LOG_COLUMNS[i][0].equalsIgnoreCase(table))
                return LOG_COLUMNS[i];
        // An unknown table name throws IllegalArgumentException. It is not an SQLException, so
        // getLog and clearLog let it through unwrapped.
        throw new IllegalArgumentException("no log table " + table);
    }

    /**
     * The rows of a log table, newest first, at most com.syrorio.srv.logger.maxRows (default 1000),
     * each an Object[] in the order of AgLogHelper's labels. The message ID is the row's number in
     * the order of writing (the oldest row is 1).
     */
    public Enumeration getLog(String table) throws AgoUnrecoverableSystemException
    {
        // Only the three table names listed in LOG_COLUMNS get past this lookup, so the name
        // spliced into the SQL below always comes from that array.
        String[] cols = logColumns(table);
        StringBuffer sql = new StringBuffer("SELECT ");
        // The select list takes only the non-null columns, in order. For the error table that
        // gives LogTime, UserName, Host, Message; the label slots that have no column stay null in
        // each row.
        for (int i = 1; i < cols.length; i++)
            if (cols[i] != null)
                sql.append(i == 1 ? "" : ", ").append(cols[i]);
        // Newest rows first, so the row limit below keeps the most recent entries.
        sql.append(" FROM ").append(cols[0]).append(" ORDER BY LogTime DESC");
        AmbryWebbase wm = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        Vector rows = new Vector();
        try {
            AgConnection conn = wm.getConnection();
            try {
                int count;
                // The total is counted first because the message ID is derived from it; a COUNT(*)
                // query always yields one row, so the single rs.next() is enough.
                try (Statement st = conn.getConnection().createStatement();
                     ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + cols[0])) {
                    rs.next();
                    count = rs.getInt(1);
                }
                try (PreparedStatement st = conn.getConnection().prepareStatement(sql.toString())) {
                    // Caps the result at the configured maxRows, 1000 by default; the count above
                    // still covers the whole table.
                    st.setMaxRows(m_httpd.intProperty("com.syrorio.srv.logger.maxRows", 1000));
                    try (ResultSet rs = st.executeQuery()) {
                        while (rs.next()) {
                            Object[] row = new Object[cols.length];
                            // Numbers downward from the total. With 1500 rows and the default cap,
                            // the newest row gets 1500 and the last row returned gets 501, so IDs
                            // match write order even when the oldest rows are cut off.
                            row[0] = Integer.valueOf(count - rows.size());
                            // c is the JDBC column index and advances only on non-null entries,
                            // while i keeps each value in its label's slot. For the error table,
                            // Host (c = 3) lands in row[4].
                            for (int i = 1, c = 1; i < cols.length; i++)
                                if (cols[i] != null)
                                    row[i] = rs.getObject(c++);
                            rows.addElement(row);
                        }
                    }
                }
            } finally {
                // Returned to the webmaster's pool on every path, including an SQL failure partway
                // through reading.
                wm.releaseConnection(conn);
            }
        } catch (SQLException e) {
            // SQL errors are wrapped so that callers see only the declared exception type.
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
        // The rows have already been copied out, so the enumeration holds no connection or result
        // set.
        return rows.elements();
    }

    /** Deletes every row of a log table. */
    public void clearLog(String table) throws AgoUnrecoverableSystemException
    {
        // The name is checked against LOG_COLUMNS before any connection is taken, so an unknown
        // table fails without touching the database.
        String[] cols = logColumns(table);
        AmbryWebbase wm = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        try {
            AgConnection conn = wm.getConnection();
            try (Statement st = conn.getConnection().createStatement()) {
                // No WHERE clause: every row of the table goes, and getLog's numbering starts
                // again from 1.
                st.executeUpdate("DELETE FROM " + cols[0]);
            } finally {
                wm.releaseConnection(conn);
            }
        } catch (SQLException e) {
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
    }

    /** The default URL of a database (dbName) or of the server (null), or null when none is set. */
    public String getDefaultUrl(String dbName) throws AgoUnrecoverableSystemException
    {
        try {
            // With no dbName, the server-wide Value of the setting is returned. With a dbName,
            // only that database's DBPROPERTY child is read, matched on _DbName ignoring case.
            MetaData p = AgServerSettings.property(AgServerSettings.read(), PROP_DEFAULT_URL);
            // A database with no entry of its own gives null; it does not fall back to the
            // server-wide default.
            if (p != null && dbName != null)
                p = p.findChildIgnoreCase("DBPROPERTY", "_DbName", dbName);
            return p == null ? null : p.getStringValue("Value", null);
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
    }

    /** Sets (url) or clears (null) the default URL of a database (dbName) or of the server (null). */
    public void setDefaultUrl(final String dbName, final String url) throws AgoUnrecoverableSystemException
    {
        try {
            // The change is made inside the lambda that AgServerSettings.update runs on the
            // settings row. A null url clears the value; any other url sets it.
            AgServerSettings.update(row -> {
                MetaData p = AgServerSettings.addProperty(row, PROP_DEFAULT_URL);
                if (dbName == null) {
                    if (url == null)
                        p.deleteProperty("Value");
                    else
                        p.setValue("Value", url);
                } else {
                    // The first entry for this database is removed before a new one is added, so
                    // repeated sets replace the value instead of piling up entries; a null url
                    // stops after the removal.
                    MetaData db = p.findChildIgnoreCase("DBPROPERTY", "_DbName", dbName);
                    if (db != null)
                        db.remove();
                    if (url != null) {
                        db = p.addChild();
                        db.setType("DBPROPERTY");
                        db.setValue("_DbName", dbName);
                        db.setValue("Value", url);
                    }
                }
            });
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
    }

    /**
     * Clearing is setting to null, so it follows the same per-database or server-wide rules.
     */
    public void clearDefaultUrl(String dbName) throws AgoUnrecoverableSystemException
    {
        setDefaultUrl(dbName, null);
    }

    /**
     * The server's stored properties (names without the settings prefix), with the naming
     * service port that the server runs with; the LDAP connection passwords are left out.
     */
    public Hashtable getProperties() throws AgoUnrecoverableSystemException
    {
        // Startup properties go in first and stored settings second, so a stored value replaces a
        // startup value under the same key. The name service port is put last and always wins.
        Hashtable props = new Hashtable();
        // The settings that the server started with (httpd.props, without the prefix), then the stored ones.
        for (Enumeration e = m_httpd.getProperties().propertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            // The settings prefix is cut off, so a startup name of prefix plus x appears under x,
            // the same key the stored settings use.
            String key = name.startsWith(PropertiesHelper.s_cmdid) ? name.substring(PropertiesHelper.s_cmdid.length()) : name;
            // Startup keys ending in password (any case) or in Passwd, or starting with the LDAP
            // connection password prefix, are left out.
            if (!key.toLowerCase().endsWith("password") && !key.endsWith("Passwd")
                && !key.startsWith(PropertiesHelper.PROP_LDAP_CONNECTION_PASSWORD_P))
                props.put(key, m_httpd.getProperties().getProperty(name));
        }
        try {
            // Only Property entries that have both a Name and a Value are taken, with the value
            // turned into a string. Among these, only the LDAP password prefix is filtered out.
            for (MetaData p = AgServerSettings.read().getFirstChild(); p != null; p = p.getNextMetaData()) {
                String name = p.getStringValue("Name", null);
                Object value = p.getObjectValue("Value");
                if ("Property".equals(p.getType()) && name != null && value != null
                    && !name.startsWith(PropertiesHelper.PROP_LDAP_CONNECTION_PASSWORD_P))
                    props.put(name, value.toString());
            }
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
        // The port the server is actually running on, not any stored setting of that name.
        props.put(PropertiesHelper.PROP_SRV_NAMESERVICE_PORT, String.valueOf(m_httpd.getNameServicePort()));
        return props;
    }

    /** Stores a property (name without the settings prefix) and gives the running server its value. */
    public void setProperty(final String name, final Object value) throws AgoUnrecoverableSystemException
    {
        try {
            // The stored settings are written first; if that fails, the exception is thrown before
            // the running server's properties are touched.
            AgServerSettings.update(row -> AgServerSettings.put(row, name, value));
        } catch (Exception e) {
            throw new AgoUnrecoverableSystemException(e, e.getMessage());
        }
        // The running copy is kept under the prefixed name. A null value removes it, matching what
        // put stores for null.
        if (value == null)
            m_httpd.getProperties().remove(PropertiesHelper.s_cmdid + name);
        else
            m_httpd.getProperties().setProperty(PropertiesHelper.s_cmdid + name, value.toString());
    }
}
