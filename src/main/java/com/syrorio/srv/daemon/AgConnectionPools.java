package com.syrorio.srv.daemon;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.util.Enumeration;

/**
 * The connection pools of the administration (A5): the webbases' own pools (type 2,
 * MetaData.META_CP_WEBBASE, read only: they come and go with their webbase), the floating JDBC
 * pools that the administration makes (type 4: an AgDataSource in AgJDBCPoolSystemManager, stored
 * in the server's settings so that it is made again at each start), and connector pools (type 8),
 * of which there are none: this server has no resource adapter runtime.
 * A stored pool is a "CONNECTIONPOOL" {Name, Type} entry of the settings row, holding the
 * "Property" {Name, Value} entries that made it.
 */
class AgConnectionPools
{
    static final String DATABASE = MetaData.META_CP_WEBBASE;
    static final String FLOATING = MetaData.META_CP_FLOATING;
    static final String CONNECTOR = MetaData.META_CP_CONNECTOR;
    static final String POOL = "CONNECTIONPOOL";
    /** The settings that a made pool may change (the client's read-write ones). */
    static final String[] CHANGEABLE = {"MinConns", "MaxConns", "IdleConnTimeout", "ConnWaitTimeout", "LoggingLevel"};

    private final AgHttpd m_server;

    AgConnectionPools(AgHttpd server)
    {
        m_server = server;
    }

    private static AgJDBCPoolSystemManager mgr()
    {
        return AgJDBCPoolSystemManager.getJDBCPoolSystemManager();
    }

    /** Makes the stored pools (at the start and after a restart); a pool that fails is logged. */
    void startStored()
    {
        try {
            for (MetaData p = AgServerSettings.read().getFirstChild(); p != null; p = p.getNextMetaData()) {
                if (!POOL.equals(p.getType()))
                    continue;
                String name = p.getStringValue("Name", null);
                try {
                    mgr().addPool(name, open(name, p));
                } catch (Exception e) {
                    m_server.errlog("connection pool " + name + " did not start: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            m_server.errlog("the stored connection pools were not read: " + e);
        }
    }

    /** Closes the made pools (before a restart). */
    void closeAll() throws Exception
    {
        for (MetaData p = AgServerSettings.read().getFirstChild(); p != null; p = p.getNextMetaData())
            if (POOL.equals(p.getType()))
                mgr().removePool(p.getStringValue("Name", ""));
    }

    /** The pools of the types that the flags name, as {Name, Type} children. */
    MetaData list(int flags) throws Exception
    {
        MetaData root = new MetaData();
        if ((flags & 2) != 0)
            for (Enumeration e = AgWebbaseMgr.getWebbaseMgr().getDBNames(); e.hasMoreElements(); )
                entry(root, (String) e.nextElement(), DATABASE);
        if ((flags & 4) != 0)
            for (MetaData p = AgServerSettings.read().getFirstChild(); p != null; p = p.getNextMetaData())
                if (POOL.equals(p.getType()) && mgr().getPool(p.getStringValue("Name", "")) != null)
                    entry(root, p.getStringValue("Name", null), FLOATING);
        return root;
    }

    private static void entry(MetaData root, String name, String type)
    {
        MetaData m = root.addChild();
        m.setType("ConnectionPool");
        m.setValue("Name", name);
        m.setValue("Type", type);
    }

    /** The stored entry of a made pool, or null. */
    private static MetaData stored(MetaData row, String name)
    {
        return row.findChildIgnoreCase(POOL, "Name", name);
    }

    /** The properties of a pool as "Property" {Name, Value} children; the password is left out. */
    MetaData properties(AgRequest req, String name, String type) throws Exception
    {
        MetaData root = new MetaData();
        if (DATABASE.equalsIgnoreCase(type)) {
            AmbryWebbase wb = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);
            if (wb == null)
                throw req.status(404);
            dbEnv env = wb.getDBEnv();
            prop(root, "User", env.getUser());
            prop(root, "JdbcURL", env.getJdbcURL());
            prop(root, "JdbcURLAttr", env.getJdbcURLAttributes());
            prop(root, "LDSKey", env.getLogicalDataSourceKey());
            if (wb.getConnectionSet() instanceof AgDataSource) {
                AgDataSource ds = (AgDataSource) wb.getConnectionSet();
                prop(root, "MinConns", Integer.valueOf(ds.getMinConnections()));
                prop(root, "MaxConns", Integer.valueOf(ds.getMaxConnections()));
            }
            return root;
        }
        MetaData p = FLOATING.equalsIgnoreCase(type) ? stored(AgServerSettings.read(), name) : null;
        if (p == null)
            throw req.status(404);
        for (MetaData c = p.getFirstChild(); c != null; c = c.getNextMetaData())
            if (!"Passwd".equals(c.getStringValue("Name", null)))
                prop(root, c.getStringValue("Name", null), c.getObjectValue("Value"));
        return root;
    }

    private static void prop(MetaData root, String name, Object value)
    {
        if (value == null)
            return;
        MetaData m = root.addChild();
        m.setType("Property");
        m.setValue("Name", name);
        m.setValue("Value", value);
    }

    /** Makes a floating pool from the "Property" children of body, opens one connection, stores it. */
    void create(AgRequest req, String name, String type, MetaData body) throws Exception
    {
        if (name == null || name.trim().length() == 0 || body == null)
            throw new AgBadRequest("createCp needs a name and the pool's properties");
        if (CONNECTOR.equalsIgnoreCase(type))
            throw new AgBadRequest("no resource adapter is configured: connector pools cannot be made");
        if (!FLOATING.equalsIgnoreCase(type))
            throw new AgBadRequest("pools of type " + type + " are not made here (a database's pool comes with its database)");
        if (mgr().getPool(name) != null || stored(AgServerSettings.read(), name) != null
            || AgWebbaseMgr.getWebbaseMgr().getWebbase(name) != null)
            throw new AgBadRequest("a connection pool named " + name + " exists already");
        final MetaData p = new MetaData(POOL);
        p.setValue("Name", name);
        p.setValue("Type", FLOATING);
        for (MetaData c = body.getFirstChild(); c != null; c = c.getNextMetaData()) {
            if ("Property".equals(c.getType()) && c.getStringValue("Name", null) != null && c.getObjectValue("Value") != null)
                prop(p, c.getStringValue("Name", null), c.getObjectValue("Value"));
        }
        AgDataSource pool = open(name, p);
        mgr().addPool(name, pool);
        try {
            AgServerSettings.update(row -> row.addChild(p));
        } catch (Exception e) {
            mgr().removePool(name);
            throw e;
        }
        System.out.println("Connection pool made: " + name + " (" + pool.getDBEnv().getQualifiedJdbcURL() + ")");
    }

    /**
     * The pool of a stored entry: its database platform from LDSKey, else the platform whose
     * driver class is JdbcDriver; one connection is opened to check the settings.
     */
    private static AgDataSource open(String name, MetaData p) throws Exception
    {
        String url = value(p, "JdbcURL");
        if (url == null)
            throw new AgBadRequest("pool " + name + " has no JDBC URL: only driver pools (-d or -l with -j) are supported");
        String key = value(p, "LDSKey");
        String driver = value(p, "JdbcDriver");
        if (key == null && driver != null) {
            for (Enumeration e = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatforms(); e.hasMoreElements(); ) {
                MetaData m = ((AgiDBPlatform) e.nextElement()).getMeta();
                if (driver.equals(m.getStringValue("JdbcDriverClass", null)) || driver.equals(m.getStringValue("JdbcDriver", null)))
                    key = m.getStringValue("LDSKey", null);
            }
        }
        if (key == null || AgDBMSPlatformMgr.getDBPlatformMgr().getPlatform(key) == null)
            throw new AgBadRequest("no database platform of platforms.dbl has the key or driver " + (key != null ? key : driver));
        dbEnv env = dbEnv.create(name, value(p, "User"), value(p, "Passwd"), key, url, null, value(p, "JdbcURLAttr"));
        AgDataSource pool = new AgDataSource(env, intValue(p, "MinConns", 2), intValue(p, "MaxConns", 10), false);
        pool.setTimeouts(intValue(p, "IdleConnTimeout", 0), intValue(p, "ConnWaitTimeout", 0));
        AgConnection conn;
        try {
            conn = pool.getConnectionNoWait();
        } catch (Exception e) {
            throw new AgBadRequest(e.getMessage());
        }
        pool.releaseConnection(conn);
        return pool;
    }

    private static String value(MetaData p, String name)
    {
        MetaData c = p.findChild("Property", "Name", name);
        Object v = c == null ? null : c.getObjectValue("Value");
        return v == null || v.toString().length() == 0 ? null : v.toString();
    }

    private static int intValue(MetaData p, String name, int dflt)
    {
        String v = value(p, name);
        try {
            return v == null ? dflt : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** Changes the CHANGEABLE settings of a made pool; its limits and times take effect at once. */
    void set(AgRequest req, final String name, String type, final MetaData body) throws Exception
    {
        if (!FLOATING.equalsIgnoreCase(type) || mgr().getPool(name) == null || body == null)
            throw req.status(404);
        for (MetaData c = body.getFirstChild(); c != null; c = c.getNextMetaData())
            if ("Property".equals(c.getType()) && !java.util.Arrays.asList(CHANGEABLE).contains(c.getStringValue("Name", "")))
                throw new AgBadRequest(c.getStringValue("Name", "") + " cannot be changed");
        final MetaData[] changed = new MetaData[1];
        AgServerSettings.update(row -> {
            MetaData p = stored(row, name);
            for (MetaData c = body.getFirstChild(); c != null; c = c.getNextMetaData()) {
                if (!"Property".equals(c.getType()))
                    continue;
                MetaData old = p.findChild("Property", "Name", c.getStringValue("Name", null));
                if (old != null)
                    old.remove();
                prop(p, c.getStringValue("Name", null), c.getObjectValue("Value"));
            }
            changed[0] = p;
        });
        mgr().getPool(name).setLimits(intValue(changed[0], "MinConns", 2), intValue(changed[0], "MaxConns", 10));
        mgr().getPool(name).setTimeouts(intValue(changed[0], "IdleConnTimeout", 0), intValue(changed[0], "ConnWaitTimeout", 0));
        System.out.println("Connection pool changed: " + name);
    }

    /** Removes a made pool: closes its connections and drops it from the settings. */
    void delete(AgRequest req, final String name, String type) throws Exception
    {
        if (DATABASE.equalsIgnoreCase(type))
            throw new AgBadRequest("a database's own pool goes with its database");
        if (!FLOATING.equalsIgnoreCase(type) || stored(AgServerSettings.read(), name) == null)
            throw req.status(404);
        mgr().removePool(name);
        AgServerSettings.update(row -> stored(row, name).remove());
        System.out.println("Connection pool removed: " + name);
    }
}
