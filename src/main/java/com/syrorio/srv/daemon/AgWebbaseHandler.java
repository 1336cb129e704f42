package com.syrorio.srv.daemon;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.AgServer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.dbutil.dbEnv;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The server's webbases:
 * <ul>
 * <li>GET /ROOT/Meta/Webbases/: each started webbase {Name, Catalog} (Catalog true for the
 * webmaster); GET /ROOT/Meta/Webbases: each {Name, Content-Type Database}.</li>
 * <li>HEAD or GET /db: 200 when webbase db is started, else 404.</li>
 * <li>PUT /db/ (CONNECTION_OPTIONS/DATABASE_TABLES and DATABASE): a new webbase made by
 * AmbryWebbase.createWebbase, which enters it in the webmaster's catalog and starts it, with its
 * EJB containers.</li>
 * <li>DELETE /db/: takes the webbase out of the catalog and stops it and its EJB containers; its
 * database stays.</li>
 * <li>POST /db?action=analyzetablelistchanges[&amp;commit=yes] and committablelistchanges (DATABASE
 * {TableNameList, TableNamePattern}): the changes of the webbase's table list, and their commit.</li>
 * </ul>
 * A change needs write access to the server's Administration section (a new or removed webbase)
 * or to the webbase (its table list).
 */
public class AgWebbaseHandler
{
    private final AgHttpd m_server;

    public AgWebbaseHandler(AgHttpd server)
    {
        m_server = server;
    }

    public void handle(AgRequest req) throws Exception
    {
        AgWebbaseMgr mgr = AgWebbaseMgr.getWebbaseMgr();
        String path = req.getPath();
        if (path.startsWith("/" + AgHttpd.ROOT + "/")) {
            if (!req.getMethod().equals("GET") || path.length() > AgHttpd.ROOT.length() + 16)
                throw req.status(404);
            MetaData list = new MetaData();
            for (Enumeration e = mgr.getDatabases(); e.hasMoreElements(); ) {
                AmbryWebbase wb = (AmbryWebbase) e.nextElement();
                MetaData m = list.addChild();
                m.setValue("Name", wb.getDBName());
                if (path.endsWith("/"))
                    m.setValue("Catalog", wb == mgr.getWebmaster());
                else
                    m.setValue("Content-Type", "Database");
            }
            req.replyMeta(list, true);
            return;
        }
        String name = path.substring(1).replace("/", "");
        AmbryWebbase webbase = mgr.getWebbase(name);
        String method = req.getMethod();
        if (method.equals("HEAD") || method.equals("GET")) {
            if (webbase == null)
                throw req.status(404);
            // A browser's GET of the webbase goes to its default URL (SetDefaultURL), where one is set.
            String url = method.equals("GET") ? m_server.getAgiServer().getDefaultUrl(webbase.getDBName()) : null;
            if (url != null)
                req.redirect(url);
            else
                req.replyOK();
            return;
        }
        req.requireLogin();
        if (method.equals("PUT")) {
            AgPermissionsHandler.checkServer(req, "Administration", AgPermissionsHandler.WRITE);
            create(req, name);
            return;
        }
        if (webbase == null)
            throw req.status(404);
        if (method.equals("DELETE")) {
            AgPermissionsHandler.checkServer(req, "Administration", AgPermissionsHandler.WRITE);
            if (webbase == mgr.getWebmaster())
                throw req.status(409);
            mgr.getWebmaster().removeInfoEntry(webbase.getDBName());
            mgr.removeWebbase(name);
            m_server.removeContainers(webbase);
            webbase.closeAllConnections();
            req.replyOK();
        } else if (method.equals("POST")) {
            AgPermissionsHandler.checkAccess(req, webbase, null, AgPermissionsHandler.WRITE);
            tableList(req, webbase);
        } else {
            throw req.status(405);
        }
    }

    private void create(AgRequest req, String name) throws Exception
    {
        MetaData in = req.getMetaBody();
        MetaData options = in == null ? null : in.findChild("CONNECTION_OPTIONS", null, null);
        MetaData tables = options == null ? null : options.findChild("DATABASE_TABLES", null, null);
        if (tables == null)
            throw req.status(400);
        dbEnv env = env(tables, "", name);
        dbEnv dataEnv = null;
        if (tables.getStringValue("Shadowed", null) != null) {
            dataEnv = env;
            env = env(tables, "s", tables.getStringValue("sDBName", name));
        }
        AmbryWebbase webbase = AmbryWebbase.createWebbase(env, dataEnv, AgServer.systemSchema(m_server.getProperties()),
            name, in.findChild("DATABASE", null, null), new Vector(), new Vector(), new Vector(), new Vector(),
            m_server.intProperty(PropertiesHelper.PROP_MINDBCONNS, 2), m_server.intProperty(PropertiesHelper.PROP_MAXDBCONNS, 4));
        if (webbase == null)
            throw req.status(400);
        m_server.addContainers(webbase);
        req.replyOK();
    }

    /** The environment of the database that the settings with the prefix ("" or "s" for the system tables) name. */
    private static dbEnv env(MetaData tables, String p, String name) throws Exception
    {
        return dbEnv.create(name, tables.getStringValue(p + "User", null),
            tables.getStringValue(p + "Passwd", null), tables.getStringValue(p.length() == 0 ? "LDSKey" : "sLdsKey", null),
            tables.getStringValue(p + "JdbcURL", null), null, tables.getStringValue(p + "JdbcURLAttr", null));
    }

    /** Analyses (and with commit=yes, or for committablelistchanges, commits) a new table list. */
    private void tableList(AgRequest req, AmbryWebbase webbase) throws Exception
    {
        String action = req.getParameter("action", "");
        MetaData in = req.getMetaBody();
        MetaData database = in == null ? null : in.findChild("DATABASE", null, null);
        if (database == null || !action.equals("analyzetablelistchanges") && !action.equals("committablelistchanges"))
            throw req.status(400);
        MetaData schema = AgServer.systemSchema(m_server.getProperties());
        Vector tables = new Vector(), views = new Vector(), invalid = new Vector(), unresolved = new Vector();
        Vector[] changes = { new Vector(), new Vector(), new Vector(), new Vector() };
        webbase.analyzeTableListChanges(database, schema, tables, views, invalid, unresolved,
            changes[0], changes[1], changes[2], changes[3]);
        if (invalid.isEmpty() && (action.startsWith("commit") || "yes".equals(req.getParameter("commit"))))
            webbase.commitTableListChanges(database, schema, webbase.getDBName(), tables, views, invalid, changes[0], changes[1],
                new Vector(), m_server.intProperty(PropertiesHelper.PROP_MINDBCONNS, 2),
                m_server.intProperty(PropertiesHelper.PROP_MAXDBCONNS, 4));
        MetaData out = new MetaData();
        String[] names = { "InvalidTableNames", "PatternsNotResolved", "TableListNameDeletions", "TableListNamePatternDeletions",
            "TableListNameAdditions", "TableListNamePatternAdditions" };
        Vector[] values = { invalid, unresolved, changes[0], changes[1], changes[2], changes[3] };
        for (int i = 0; i < names.length; i++)
            out.setValue(names[i], (String[]) values[i].toArray(new String[0]));
        req.replyMeta(out, false);
    }
}
