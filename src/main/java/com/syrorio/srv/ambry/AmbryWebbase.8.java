package com.syrorio.srv.ambry;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.rts.adminapi.AgiAdmSession;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoWebbaseStats;
import com.syrorio.srv.busobj.ObjectHolder;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbutil.ErrorLogHelper;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.LogHelper;
import com.syrorio.srv.dbutil.ResourceAccessRights;
import com.syrorio.srv.dbutil.ResourceHelper;
import com.syrorio.srv.dbutil.TraceLogHelper;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.fulltextsearch.FullTextIndexer;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Each webbase has an instance of this class, which provides common utility methods and holds
 * 'global' related info such as connection pools, etc. Logging requests are delegated to the
 * webmaster webbase.
 */
public class AmbryWebbase extends BaseObject {
    // Default connection pool sizes
    static int g_minDBConnectionCount = 2;
    static int g_maxDBConnectionCount = 2;
    static PropertiesHelper g_propsHelper = null;

    static int g_SQLDebug = 0;

    static int g_DBConnDebug = 0;

    static int g_resultMaxRows = -1;

    static int g_resultTimeout = 0;

    static AgTimerManager g_resultTM = null;

    boolean m_shadowed = false;

    boolean m_db_supports_shared_connections = true;

    boolean m_user_db_supports_shared_connections = true;

    AgiConnectionSet m_dbConns = null;

    Hashtable m_dbSessConns = null;

    AgiConnectionSet m_dataConns = null;

    Hashtable m_dataSessConns = null;

    private String m_sysDBName;

    AmbryDBSchema m_dbSchema;

    int m_defaultObject = 0;

    private Hashtable m_listeners = new Hashtable();

    private AgiEJBContainer m_ejbContainer;

    private AgiEJB2Container m_ejb2Container;

    AgiStatistics m_stats;

    /**
     * A null Integer throws NullPointerException on unboxing, before any database work.
     */
    public final boolean insertContents(Integer resrcSID, InputStream in) throws SQLException, IOException {
        return insertContents(resrcSID.intValue(), in);
    }

    // add a new resource to the DB.
    public int insertResource(String resrcName, int parentSID, UUID uuid, InputStream attrInput)
            throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException,
            MalformedMetaDataException {
        // get table meta data
        int retval;

        MetaData metaTable = m_dbSchema.getTable("AgResources");

        // get database connection
        AgConnection dbConn = getConnection();
        try {
            int sid = ResourceHelper.insertResource(dbConn, resrcName, parentSID, uuid, attrInput, metaTable);
            retval = sid;
            // Counted only when the insert returned without throwing.
            m_stats.inc(AgoWebbaseStats.RES_CREATE);
        } finally {
            releaseConnection(dbConn);
        }
        // return the new SID
        return retval;
    }

    // add a new resource to the DB.
    public final int insertResource(String resrcName, Integer parentSID, UUID uuid, InputStream attrInput)
            throws SQLException, IOException, DBNotSupportedException, InstantiationException, IllegalAccessException,
            MalformedMetaDataException {
        return insertResource(resrcName, parentSID.intValue(), uuid, attrInput);
    }

    // effects: returns true if this webbase is shadowed, i.e. has separate system
    // and user dbs
    public final boolean isShadowed() {
        return m_shadowed;
    }

    // requires:
    // effects: formats an error message and calls the other logerror method
    public void logErrorMsg(Date time, AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logErrorMsg(time, msg, null);
    }

    // requires:
    // effects: delegates log request
    public void logErrorMsg(Date time, String msg) {
        logErrorMsg(time, msg, null);
    }

    // requires:
    // effects: records a message into the AgErrorLog system table.
    // The session may be null.
    public void logErrorMsg(Date time, String msg, AgiSession sess) {
        // Only the webmaster instance writes. Every other webbase forwards the call, so all error
        // rows land in the webmaster's AgErrorLog, and the this != amb check ends the forwarding
        // at the webmaster.
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            // delegate to Webmaster for dbName
            amb.logErrorMsg(time, msg, sess);
            return;
        }

        AgConnection dbConn = null;
        try {
            dbConn = getConnection();

            // A null session writes null user and host. Any exception here, including from the
            // session cast, is swallowed below so logging never fails the caller.
            ErrorLogHelper.insert(dbConn, createTimeStamp(time), (sess == null ? null : ((AgiAdmSession)sess).getUserName()), (sess == null ? null : ((AgiAdmSession)sess).getHost()), msg, getTableMeta("AgErrorLog")); //$NON-NLS-1$

        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            // dbConn is still null when getConnection threw, and then there is nothing to release.
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
    }

    // requires:
    // effects: creates a formatted message from the ex argument and string arg,
    // and delegates to the second logexception method
    public void logExceptionMsg(Date time, Throwable ex, AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logExceptionMsg(time, ex, msg);
    }

    // requires:
    // effects: delegates to the session-aware logexception method without a session
    public void logExceptionMsg(Date time, Throwable ex, String msg) {
        logExceptionMsg(time, ex, msg, null);
    }

    public void logExceptionMsg(Date time, Throwable ex, String msg, AgiSession sess) {
        // The message comes first and the stack trace follows. A null exception logs only the
        // message.
        ByteBufferOutputStream bbo = new ByteBufferOutputStream();
        PrintStream ps = new PrintStream(bbo);
        ps.println(msg);
        if (ex != null) {
            ex.printStackTrace(ps);
        }

        logErrorMsg(time, bbo.toString(), sess);
    }

    // requires:
    // effects: delegates request to the webmaster, which records the message into AgLog
    public boolean logMsg(Timestamp timeStamp, String msg) {
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            return amb.logMsg(timeStamp, msg);
        }

        boolean retCode = false;
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();

            retCode = LogHelper.insert(dbConn, timeStamp, msg, getTableMeta("AgLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return retCode;
    }

    // effects: log a formatted message.
    public boolean logMsg(Timestamp timeStamp, String user, int timezone, String host, String ipAddr, String request,
            String url, String version, int httpStatus, int bytes, String msg) {

        // This overload does not forward to the webmaster. It writes to this webbase's own AgLog.
        boolean retCode = false;
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            retCode = LogHelper.insert(dbConn, timeStamp, user, timezone, host, ipAddr, request, url, version,
                    httpStatus, bytes, msg, getTableMeta("AgLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return retCode;
    }

    // requires:
    // effects: formats a trace message and calls the other logTraceMsg method
    public void logTraceMsg(AgoRsrcMgr rc, int index, String param1, String param2) {
        final String msg = rc.buildMessage(index, param1, param2);
        logTraceMsg(msg);
    }

    // requires:
    // effects: delegates trace request
    public void logTraceMsg(String msg) {
        final AmbryWebbase amb = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
        if (this != amb) {
            amb.logTraceMsg(msg);
            return;
        }

        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            TraceLogHelper.insert(dbConn, msg, getTableMeta("AgTraceLog")); //$NON-NLS-1$
        } catch (Exception ex) {
            // logging failures are ignored
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
        return;
    }

    // requires:
    // effects: searches for a Resource which matches the resrcName provided
    // and returns its SID.
    public int lookupResourceSID(String resrcName) throws SQLException {
        int retval = 0;

        AgConnection dbConn = getConnection();
        try {
            retval = ResourceHelper.lookupResourceSID(dbConn, resrcName);
        } finally {
            releaseConnection(dbConn);
        }
        return retval;
    }

    // requires: nothing.
    // effects: looks for a Resource matching the input name under the input parent
    // and returns its SID.
    public int lookupResourceSID(String resrcName, int parentSID) throws SQLException {
        int retval = 0;
        AgConnection dbConn = getConnection();
        try {
            retval = ResourceHelper.lookupResourceSID(dbConn, resrcName, parentSID);
        } finally {
            releaseConnection(dbConn);
        }
        return retval;
    }

    public final int lookupResourceSID(String resrcName, Integer parentSID) throws SQLException {
        return lookupResourceSID(resrcName, parentSID.intValue());
    }

    private static void mergeCachedSchema(AgConnection dbConn, MetaData schema, Vector removedTables)
            throws SQLException, IOException {
        // retrieve the cached dbSchema data
        MetaData cachedSchema = null;

        String type = null;
        String table = null;

        cachedSchema = InfoHelper.getSchema(dbConn, dbConn.getDBEnv().getDBName());

        if (cachedSchema == null) {
            return;
        }

        // create a hash table of the remmoved tables
        Hashtable removedHash = null;
        if (removedTables != null && removedTables.size() > 0) {
            removedHash = new Hashtable(removedTables.size());
            Enumeration removedEnum = removedTables.elements();
            String removedTableName = null;
            while (removedEnum.hasMoreElements()) {
                removedTableName = (String)removedEnum.nextElement();
                // Key and value are the same name, so Hashtable.contains, which searches values,
                // works here as a name lookup.
                removedHash.put(removedTableName, removedTableName);
            }
        }

        // now iterate the cachedSchema finding each of its children and matching
        // them up with those obtained from the database. If no match is found,
        // we need to detach the cached one and remove the corresponding Resouce entry

        MetaData m = cachedSchema.getFirstChild();
        // The next sibling is read before the victim is detached, so removing the current node
        // never cuts the walk short.
        while (m != null) {
            MetaData victim = m;
            m = m.getNextMetaData();
            type = victim.getType();
            table = victim.getNameProperty();
            // A cached TABLE or VIEW entry is dropped when the live schema has no child of the
            // same type and name (case-insensitive), or when its name was passed in removedTables;
            // its entry under SilverStream/Meta/Entities is deleted with it. Other entry types are
            // always kept.
            if (("TABLE".equalsIgnoreCase(type) || "VIEW".equalsIgnoreCase(type)) && //$NON-NLS-1 //$NON-NLS-2
                    (schema.findChildIgnoreCase(type, "Name", table) == null || //$NON-NLS-1
                            removedHash != null && removedHash.contains(table))) {
                victim.remove();
                removeResourceEntry(dbConn, table);
            }
        }
        // Runs after the stale entries are removed, so the sync only sees tables and views that
        // still exist.
        MDUtil.syncDBMeta(cachedSchema, schema);
    }

    private static void mergeTableListInfo(MetaData dbschema, MetaData dbTablesInfo, Vector invalidTables,
            Vector agTables) {
        // If either schema is null, nothing is merged.
        if ((dbschema == null) || (dbTablesInfo == null)) {
            return;
        }
        String[] namePatterns = dbTablesInfo.getStringArrayValue("TableNamePattern"); //$NON-NLS-1$
        if (namePatterns != null) {
            dbschema.setProperty("TableNamePattern", namePatterns); //$NON-NLS-1$
        }
        String[] tableList = dbTablesInfo.getStringArrayValue("TableNameList"); //$NON-NLS-1$
        if (tableList != null) {
            // create a hash table from the Resources which exist but could not be populated

            if (invalidTables != null && invalidTables.size() > 0) {
                String invalidTable = null;
                Hashtable tempTable = new Hashtable(invalidTables.size());
                Enumeration tabEnum = invalidTables.elements();
                while (tabEnum.hasMoreElements()) {
                    invalidTable = (String)tabEnum.nextElement();
                    // Key and value are the same name so that contains() below, which searches
                    // values, matches by table name.
                    tempTable.put(invalidTable, invalidTable);
                }

                // build the new table list containing only those tables which are valid
                String[] newTableList = new String[tableList.length - invalidTables.size()];
                int i;
                int j = 0;
                String tableName;
                for (i = 0; i < tableList.length; i++) {
                    tableName = tableList[i];
                    if (tempTable.contains(tableName) == false) {
                        newTableList[j++] = tableName;
                    }
                }
                dbschema.setProperty("TableNameList", newTableList); //$NON-NLS-1$

            } else {
                dbschema.setProperty("TableNameList", tableList); //$NON-NLS-1$
            }
        }
        // System tables are stored only when at least one of the two properties was copied.
        if ((namePatterns != null) || (tableList != null)) {
            storeAgSysTables(dbschema, agTables);
        }
    }

    public synchronized void pingDBConnections() {
        ((AgDataSource)m_dbConns).pingConnections();
        // The data pool is pinged only for a shadowed webbase whose data pool exists.
        if (m_shadowed && ((AgDataSource)m_dataConns) != null)
            ((AgDataSource)m_dataConns).pingConnections();
    }

    public void refreshSchema() throws SQLException, IOException {
        synchronized (m_dbSchema) {
            // Holding the m_dbSchema lock keeps saveWebbaseSchema, which takes the same lock, from
            // writing a half-replaced schema.
            AgConnection dbConn = getConnection();
            try {
                MetaData freshSchema = InfoHelper.getSchema(dbConn, m_sysDBName);
                dbEnv env = dbConn.getDBEnv();
                String ldskey = env.getLogicalDataSourceKey();
                AgiDBPlatform platform = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(ldskey);
                // The exclusion filter comes from the platform registered under this connection's
                // logical data source key. Object holders are rebuilt from the filtered schema, so
                // the holder map matches what setSchema kept.
                m_dbSchema.setSchema(freshSchema, platform.getExclusionFilter());
                reinitObjectHolders(m_dbSchema.getSchema());
            } finally {
                releaseConnection(dbConn);
            }
        }
    }

    private void reinitObjectHolders(MetaData schema) {
        ObjectHolder list = null;
        String tableName = null;
        String dbName = getDBName();
        // cache the origianl hashtable so we can skip additional lookups
        synchronized (m_listeners) {
            // A new table is built and then swapped in, so holders for tables and views no longer
            // in the schema are dropped. Holders for those still present are reused as the same
            // objects.
            Hashtable oldListeners = m_listeners;
            Hashtable newListeners = new Hashtable();
            // reset the hashtable with new listener objects for each table/view in the new dbschema. If
            // a table or view is removed from the schema, no object holder will be created for it and it
            // will effectively be removed from the hashtable
            for (MetaData m = schema.getFirstChild(); m != null; m = m.getNextMetaData()) {
                if ("TABLE".equals(m.getType()) || "VIEW".equals(m.getType())) {
                    tableName = (String)m.getProperty("Name");
                    list = null;
                    if (oldListeners != null) {
                        list = (ObjectHolder)oldListeners.get(tableName);
                    }
                    // Keys are always stored in lower case. The exact-case lookup above still
                    // finds holders stored under the old name form.
                    tableName = tableName.toLowerCase();
                    if (oldListeners != null && list == null) {
                        list = (ObjectHolder)oldListeners.get(tableName);
                    }
                    if (list == null) {
                        if ("VIEW".equals(m.getType()))
                            list = new ObjectHolder("View " + tableName + " in " + "Database " + dbName);
                        else
                            list = new ObjectHolder("Table " + tableName + " in " + "Database " + dbName);
                    }
                    newListeners.put(tableName, list);
                }
            }
            m_listeners = newListeners;
        }
    }

    public void releaseConnection(AgConnection conn) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release sys excl " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // release to connection pool
        m_dbConns.releaseConnection(conn);
    }

    /**
     * The release path must match how the connection was obtained: shared per session when the db
     * supports shared connections, otherwise straight to the pool.
     */
    public final void releaseConnectionForSession(AgConnection connection, Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (connection.cannotRelease())
            return;

        // if db supports shared connections, release shared
        // session connection
        if (m_db_supports_shared_connections) {
            releaseSessionConnection(connection, m_dbSessConns, m_dbConns, session);
        }
        // otherwise release to connection pool
        else {
            m_dbConns.releaseConnection(connection);
        }
    }

    public void releaseDataConn(AgConnection conn) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release usr excl " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // release to connection pool
        m_dataConns.releaseConnection(conn);
    }

    public final void releaseDataConnForSession(AgConnection connection, Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (connection.cannotRelease())
            return;

        // if user db supports shared connections, then
        // release shared session connection
        if (m_user_db_supports_shared_connections)
            releaseSessionConnection(connection, m_dataSessConns, m_dataConns, session);

        // otherwise release to connection pool
        else
            m_dataConns.releaseConnection(connection);
    }

    /**
     * The map lookup and refcount change happen under the sessionConns lock, but the return to the
     * pool happens after the lock is released.
     */
    public void releaseSessionConnection(AgConnection conn, Hashtable sessionConns, AgiConnectionSet connSet,
            Object session) {

        // ignore request if connection is in a failed state to
        // avoid putting it back in the pool
        if (conn.cannotRelease())
            return;

        // log if in debug driver manager mode
        if (Debug.isDriverManagerLogOn())
            DriverManager.println("** release shared " + conn + " [" + conn.getConnection()); //$NON-NLS-1$//$NON-NLS-2$

        // after common error checking, release shared connection
        synchronized (sessionConns) {

            // get the shared connection
            final AmbrySharedConnection shConn = (AmbrySharedConnection)sessionConns.get(session);

            // if there is no current shared entry, or if it is not pointing
            // to the connection being released it is an error
            if (shConn == null || shConn.connection != conn) {
                throw new RuntimeException(
                        AmbryRsrc.getIC().buildMessage(3, conn.toString(),
                                session.toString()));
            }

            // if connection is still shared then don't release to
            // connection pool
            if (--shConn.refCount > 0) {
                return;
            }

            // otherwise remove its entry in the hashtable of sessions
            // with shared connections
            sessionConns.remove(session);
        }

        // finally release the connection to the connection pool
        connSet.releaseConnection(conn);
    }

    public void removeInfoEntry(String name) throws SQLException, IOException {
        AgConnection dbConn = null;
        try {
            dbConn = getConnection();
            // first cleanup any FullText Search Tables if necessary
            try {
                // Full-text cleanup that fails to initialize or connect is ignored, so the info
                // entry is still deleted.
                AmbryWebbase wbase = AgWebbaseMgr.lookup(name);
                FullTextIndexer.removeWebbaseTables(wbase, name);
            } catch (DBXFailedInitialization ex) {
            } catch (DBXFailedToConnect ex) {
            }
            InfoHelper.deleteInfoEntry(dbConn, name);
        } finally {
            if (dbConn != null) {
                releaseConnection(dbConn);
            }
        }
    }

    private void removeObjectHolder(String tableName) {
        tableName = tableName.toLowerCase();
        // drop the holder registered for this table
        m_listeners.remove(tableName);
    }

    private static void removeResourceEntry(AgConnection dbConn, String table) throws SQLException, IOException {
        // get the /SilverStream/Meta/Entities resource sid
        int entitiesSID = -1;
        int pid = -1;

        if (entitiesSID == -1) {
            // get the parent (SilverStream/Meta) id and then the Entities id
            pid = ResourceHelper.lookupQualifiedResourceSID(dbConn, "SilverStream/Meta"); //$NON-NLS-1$
            if (pid == -1) {
                return;
            }
            entitiesSID = ResourceHelper.lookupResourceSID(dbConn, "Entities", pid); //$NON-NLS-1$
            if (entitiesSID == -1) {
                return;
            }
        }
        ResourceHelper.deleteResource(dbConn, table, entitiesSID);
    }

    public boolean removeSecurityRights(int resrcSID, ResourceAccessRights rar)
            throws SQLException, IOException, AgoException, DBNotSupportedException, InstantiationException,
            IllegalAccessException, MalformedMetaDataException {
        // All five security indices (0 to 4) are deleted in one transaction, stopping at the first
        // false. The transaction commits only if every step returned true and no exception
        // occurred. Exceptions are logged and turned into a false return instead of being thrown.
        AgConnection dbConn = getConnection();
        boolean bOK = true;
        try {
            dbConn.startTransaction();
            getTableMeta("AgAccessRights");
            int i = 0;
            for (; i < 5 && bOK; i++) {
                bOK = ResourceHelper.deleteResourceSecurity(dbConn, resrcSID, rar, i);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            bOK = false;
            logExceptionMsg(new Date(), e, "removeSecurityRights");
        } catch (Exception e) {
            e.printStackTrace();
            bOK = false;
            logExceptionMsg(new Date(), e, "removeSecurityRights");
        } finally {
            if (dbConn != null) {
                if (bOK)
                    dbConn.commitTransaction();
                else
                    dbConn.abortTransaction();
                releaseConnection(dbConn);
            }
        }
        return bOK;
    }

    public boolean renameResource(int resrcID, int parentID, String newResrcName) throws SQLException, AgoException {
        boolean doAbort = false;
        boolean status = false;
        AgConnection dbConn = getConnection();
        try {
            dbConn.startTransaction();
            // doAbort is set only after the transaction has started, so a failed start is not
            // aborted, and it is cleared once the commit succeeds. Exceptions propagate to the
            // caller. A normal return is always true.
            doAbort = true;
            ResourceHelper.renameResource(dbConn, resrcID, parentID, newResrcName);
            dbConn.commitTransaction();
            doAbort = false;
            status = true;
        } finally {
            if (doAbort) {
                dbConn.abortTransaction();
            }
            releaseConnection(dbConn);
        }
        return status;
    }

    // requires:
    // modifies:
    // effects: resumes the given global transaction, if any
    // returns: nothing
    // throws: nothing; failures are printed.
    private void resumeCurrentTransaction(Transaction trans) {
        // Failures to resume are printed and never thrown. A null transaction is a no-op.
        try {
            if (trans != null) {
                TransactionManager mgr = AgTransactionManager.getTransactionManager();
                mgr.resume(trans);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int retrieveRootSID() throws SQLException {
        AgConnection dbConn = getConnection();
        try {
            // The root SID is also cached in m_defaultObject as a side effect.
            m_defaultObject = ResourceHelper.getRootSID(dbConn);
        } finally {
            releaseConnection(dbConn);
        }
        return m_defaultObject;
    }

    public boolean saveWebbaseSchema() throws SQLException, IOException {
        AgConnection dbConn = getConnection();
        try {
            return saveWebbaseSchema(dbConn);
        } finally {
            releaseConnection(dbConn);
        }
    }

    public boolean saveWebbaseSchema(AgConnection dbConn) throws SQLException, IOException {
        synchronized (m_dbSchema) {
            if (dbConn.useSybHelpers()) {
                return InfoHelper.updateSchema(dbConn, getSysDBName(), getDBSchema());
            } else {
                return InfoHelper.updateSchema(dbConn, getSysDBName(), getDBSchema());
            }
        }
    }

    private void setConnDebug(int debugLevel) {
        if (m_dbConns != null) {
            m_dbConns.setDebug(g_SQLDebug > 1 || g_DBConnDebug > 0);
        }
        // When both fields point to the same pool, it is configured only once. Debug is on when
        // SQL debug is above 1 or connection debug is above 0.
        if (m_dataConns != null && m_dataConns != m_dbConns) {
            m_dataConns.setDebug(g_SQLDebug > 1 || g_DBConnDebug > 0);
        }
    }

    public static void setConnectionConfigs(int MinConns, int MaxConns, PropertiesHelper propsHelper) {
        // Pool sizes change only when MinConns is positive. Otherwise the current values, 2 and 2
        // by default, are kept. The properties helper is always replaced.
        if (MaxConns < MinConns && MinConns > 0) {
            g_minDBConnectionCount = MinConns;
            g_maxDBConnectionCount = MaxConns;
        } else if (MinConns > 0) {
            g_minDBConnectionCount = MinConns;
            g_maxDBConnectionCount = MaxConns;
        }
        g_propsHelper = propsHelper;
    }

    /**
     * The static level is set first, then each webbase the manager knows by db name reapplies its
     * pool debug flags.
     */
    public static void setDBConnDebug(int debugLevel) {
        g_DBConnDebug = debugLevel;
        AgWebbaseMgr wbMgr = AgWebbaseMgr.getWebbaseMgr();
        Enumeration dbns = wbMgr.getDBNames();
        while (dbns.hasMoreElements()) {
            String dbn = (String)dbns.nextElement();
            AmbryWebbase wb = wbMgr.getWebbase(dbn);
            wb.setConnDebug(debugLevel);
        }
    }

    public void setEJB2Container(AgiEJB2Container ejb2Container) {
        m_ejb2Container = ejb2Container;
    }

    public void setEJBContainer(AgiEJBContainer ejbContainer) {
        m_ejbContainer = ejbContainer;
    }

    public static final void setResultMaxRows(int maxRows) {
        g_resultMaxRows = maxRows;
    }

    public static final void setResultTM(AgTimerManager tm) {
        g_resultTM = tm;
    }

    public static final void setResultTimeout(int timeout) {
        g_resultTimeout = timeout;
    }

}
