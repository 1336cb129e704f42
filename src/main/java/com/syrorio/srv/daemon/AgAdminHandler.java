/*
 * Answers the administration and cluster-administration requests by their action parameter. handle
 * first serves the actions that need no login. It then requires a login and a server permission:
 * Read for actions whose names start with "get", Write for the rest. It checks any dbName and
 * switches on the action; cases that break end with a plain OK reply, and cases that send their
 * own reply return. Connection pool actions go to the AgConnectionPools made here, which a restart
 * also closes and starts again, and console redirections live in m_consoles per session, filled by
 * redirect and emptied by restore and shutdown.
 */
package com.syrorio.srv.daemon;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.util.AgDBMSPlatformMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MuxPrintStream;
import com.syrorio.rts.rtsutil.AgLogHelper;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.PropertiesHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * The server's administration: /ROOT/Administration?action=... and /ROOT/ClusterAdmin?action=...
 * getVersion, the name service port (getProperties without clusterId) and the platform lists
 * answer anyone; every other action needs a logged-in user. Each action that changes the server
 * says so on the server's console.
 */
public class AgAdminHandler
{
    /**
     * Used for the name service port, the server URL, error logging and the shutdown or restart
     * itself.
     */
    private final AgHttpd m_server;
    /**
     * The administration interface of the server, cast from what the listener returns; the log,
     * default URL and property actions go through it.
     */
    private final AgServerAdmin m_admin;
    private final AgConnectionPools m_pools;
    /** The console redirections (A7): the stream of each session's client. */
    private final Hashtable m_consoles = new Hashtable();

    /**
     * Starting the stored pools here means that pools saved by earlier createCp calls exist as
     * soon as the handler does; startStored only logs a pool that fails.
     */
    public AgAdminHandler(AgHttpd server)
    {
        m_server = server;
        m_admin = (AgServerAdmin) server.getAgiServer();
        m_pools = new AgConnectionPools(server);
        m_pools.startStored(); // made with the listener, when the webmaster has started
    }

    /** servlet is Administration or ClusterAdmin. */
    public void handle(AgRequest req, String servlet) throws Exception
    {
        // A missing action becomes the empty string, which matches no case and ends in 404 after
        // the login.
        String action = req.getParameter("action", "");
        // Cluster administration needs only a login here; cluster() adds the Write check for
        // setClusterProps.
        if ("ClusterAdmin".equalsIgnoreCase(servlet)) {
            req.requireLogin();
            cluster(req, action);
            return;
        }
        // What anyone may ask: the version, the name service port (sssw: names) and the platforms.
        if (action.equals("getVersion")) {
            req.replyText(AgHttpd.VERSION);
            return;
        } else if (action.equals("getProperties") && req.getParameter("clusterId") == null) {
            Properties p = new Properties();
            p.setProperty(PropertiesHelper.PROP_SRV_NAMESERVICE_PORT, String.valueOf(m_server.getNameServicePort()));
            replyProperties(req, p);
            return;
        } else if (action.equals("getLdsKeys") || action.equals("getDbPlatforms") || action.equals("getDriverSets")) {
            req.replyMeta(platforms(action), false);
            return;
        }
        // Everything below needs a session, so said() can name the user.
        req.requireLogin();
        // The rights on the server's administration (SetSecurity ServerAdministration): reads need Read.
        AgPermissionsHandler.checkServer(req, "Administration", action.startsWith("get") ? AgPermissionsHandler.READ : AgPermissionsHandler.WRITE);
        String dbName = req.getParameter("dbName");
        // A named database must exist; an empty dbName passes this check and is then treated as no
        // database.
        if (dbName != null && dbName.length() > 0 && AgWebbaseMgr.getWebbaseMgr().getWebbase(dbName) == null)
            throw req.status(404); // no such database
        if (dbName != null && dbName.length() == 0)
            dbName = null;
        String name = req.getParameter("name");
        String type = req.getParameter("type");
        switch (action) {
        case "getLog":
            checkLogName(name);
            MetaData log = new MetaData();
            // One child per log entry, each holding the entry under Value.
            for (Enumeration e = m_admin.getLog(name); e.hasMoreElements(); )
                log.addChild().setValue("Value", e.nextElement());
            req.replyMeta(log, false);
            return;
        case "clearLog":
            checkLogName(name);
            m_admin.clearLog(name);
            said(req, "clearLog " + name);
            break;
        case "getDefaultUrl":
            MetaData url = new MetaData();
            MetaData entry = url.addChild();
            entry.setType("DefaultURL");
            String value = m_admin.getDefaultUrl(dbName);
            if (value != null)
                entry.setValue("URL", value);
            req.replyMeta(url, true);
            return;
        case "setDefaultUrl":
            MetaData body = req.getMetaBody();
            // A missing body, a missing URL or a URL of only spaces is refused with 400; the
            // stored URL is the trimmed one.
            String newUrl = body == null ? null : body.getStringValue("URL", null);
            if (newUrl == null || newUrl.trim().length() == 0)
                throw new AgBadRequest("setDefaultUrl needs a URL");
            m_admin.setDefaultUrl(dbName, newUrl.trim());
            said(req, "setDefaultUrl " + (dbName == null ? "" : dbName + " ") + newUrl.trim());
            break;
        case "clearDefaultUrl":
            m_admin.clearDefaultUrl(dbName);
            said(req, "clearDefaultUrl" + (dbName == null ? "" : " " + dbName));
            break;
        case "shutdown":
        case "deactivateShutdown":
            said(req, action);
            req.replyOK();
            // The shutdown runs on its own thread after replyOK, so the client gets its answer
            // before the process goes; the return keeps the OK at the end from being sent a second
            // time.
            new Thread(() -> shutdown(false), "Server shutdown").start();
            return;
        case "restart":
        case "deactivateRestart":
            said(req, action);
            // A restart runs in this request's thread, so the OK reply at the end is sent only
            // once the webbases and pools are back.
            shutdown(true);
            break;
        case "getProperties":
            Properties props = new Properties();
            // Copied into a fresh Properties so that replyProperties can store it as text.
            props.putAll(m_admin.getProperties());
            replyProperties(req, props);
            return;
        case "setProperty":
            String property = req.getParameter("property");
            if (property == null || property.length() == 0)
                throw new AgBadRequest("setProperty needs a property");
            m_admin.setProperty(property, req.getParameter("value", ""));
            // When a property's name contains "password" in any case, its value is left out of the
            // console line.
            said(req, "setProperty " + property + (property.toLowerCase().contains("password") ? "" : "=" + req.getParameter("value", "")));
            break;
        case "getConnectionPools":
            int flags;
            try {
                // The default 12 is 4 plus 8, floating and connector pools; list has branches only
                // for 2 and 4, so 12 lists the floating pools and 14 adds each webbase's pool.
                flags = Integer.parseInt(req.getParameter("type", "12"));
            } catch (NumberFormatException e) {
                throw new AgBadRequest("type must be a number (2, 4, 8 or their sum)");
            }
            req.replyMeta(m_pools.list(flags), false);
            return;
        case "getCpProperties":
            req.replyMeta(m_pools.properties(req, name, type), false);
            return;
        case "createCp":
            m_pools.create(req, name, type, req.getMetaBody());
            break;
        case "setCpProperties":
            m_pools.set(req, name, type, req.getMetaBody());
            break;
        case "deleteCp":
            m_pools.delete(req, name, type);
            break;
        case "getResourceAdapters":
            req.replyMeta(new MetaData(), false); // no resource adapter runtime
            return;
        case "redirectio":
            redirect(req);
            break;
        case "restore":
            // Ends only this session's own console redirection; other sessions keep theirs.
            restore(req.getSession());
            break;
        default:
            throw req.status(404);
        }
        req.replyOK();
    }

    /**
     * A null name, or one with no log helper, is refused with 400 before the log is touched.
     */
    private static void checkLogName(String name) throws AgBadRequest
    {
        if (name == null || AgLogHelper.getLogHelper(name) == null)
            throw new AgBadRequest("no log table " + name);
    }

    /** Prints what a user did on the server's console. */
    private static void said(AgRequest req, String what)
    {
        // Printed as "user: action"; while a console is redirected, the connected clients see it
        // too.
        System.out.println(req.getSession().getUserName() + ": " + what);
    }

    private static void replyProperties(AgRequest req, Properties p) throws Exception
    {
        // Properties.store writes key=value text, which is sent as text/plain with status 200.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.store(out, null);
        req.reply(200, "text/plain", out.toByteArray());
    }

    /**
     * Closes the webbases and either wires them and the stored connection pools again (restart)
     * or ends the process (shutdown, after the reply has gone).
     */
    private void shutdown(boolean restart)
    {
        try {
            if (restart) {
                // The stored pools are closed before the webbases go down and made again
                // afterwards, so each pool restarts with its stored settings.
                m_pools.closeAll();
                m_server.shutdown(true);
                m_pools.startStored();
                System.out.println("Server restarted: " + m_server.getURL());
            } else {
                Thread.sleep(200); // lets the reply reach the client
                System.out.println("Server shutting down: " + m_server.getURL());
                // Iterates over a clone because restore removes each session from m_consoles;
                // every redirected console is closed before the server stops.
                for (Enumeration e = ((Hashtable) m_consoles.clone()).keys(); e.hasMoreElements(); )
                    restore((AgSession) e.nextElement());
                m_server.shutdown(false);
            }
        } catch (Exception e) {
            // A failed shutdown ends the process with status 1, while a failed restart throws back
            // into handle.
            m_server.fatal(e, restart ? "restart" : "shutdown");
            if (!restart)
                System.exit(1);
            throw new IllegalStateException("restart failed", e);
        }
    }

    // A6: the platform lists, from the platforms that AgDBMSPlatformMgr read (platforms.dbl).

    private static final String[] DBMS_VALUES = {"Platform", "JdbcDriver", "DBDriver", "LDSKey", "DriverSet", "Hint", "SingleDatabase"};

    /**
     * Builds one of three lists from the loaded platforms. getDbPlatforms gives one DBMS child per
     * platform, and getDriverSets groups DRIVERSET children under one PLATFORM child per distinct
     * Platform name. getLdsKeys gives a DBLDSList array holding every platform's LDSKey, with ""
     * for a platform that has none. Any other action gives an empty root.
     */
    static MetaData platforms(String action)
    {
        MetaData root = new MetaData();
        Vector keys = new Vector();
        for (Enumeration e = AgDBMSPlatformMgr.getDBPlatformMgr().getPlatforms(); e.hasMoreElements(); ) {
            MetaData dbms = ((AgiDBPlatform) e.nextElement()).getMeta();
            keys.addElement(dbms.getStringValue("LDSKey", ""));
            if (action.equals("getDbPlatforms")) {
                copy(dbms, root.addChild(), "DBMS", DBMS_VALUES);
            } else if (action.equals("getDriverSets")) {
                String platform = dbms.getStringValue("Platform", "");
                // Two platforms with the same Platform name share this PLATFORM child, so their
                // driver sets sit side by side under it.
                MetaData p = root.findChild("PLATFORM", "Name", platform);
                if (p == null) {
                    p = root.addChild();
                    p.setType("PLATFORM");
                    p.setValue("Name", platform);
                }
                MetaData set = copy(dbms, p.addChild(), "DRIVERSET", DBMS_VALUES);
                // Platform is dropped because the parent already names it, and every driver set
                // gets Override 0.
                set.deleteProperty("Platform");
                set.setValue("Override", 0);
            }
        }
        if (action.equals("getLdsKeys"))
            root.setValue("DBLDSList", (String[]) keys.toArray(new String[keys.size()]));
        return root;
    }

    /**
     * Copies only the named values that from holds, so a platform without a Hint gets no Hint
     * entry; it returns to so that callers can keep working on the copy.
     */
    private static MetaData copy(MetaData from, MetaData to, String type, String[] names)
    {
        to.setType(type);
        for (int i = 0; i < names.length; i++)
            if (from.getObjectValue(names[i]) != null)
                to.setValue(names[i], from.getObjectValue(names[i]));
        return to;
    }

    // A7: the console, streamed to the client over TCP through MuxPrintStream until restore.

    /** Connects to the Host and Port of the body, which must be the client's own address. */
    private void redirect(AgRequest req) throws Exception
    {
        MetaData body = req.getMetaBody();
        String host = body == null ? null : body.getStringValue("Host", null);
        // A missing body or Port gives -1, which the range check below refuses, just as it refuses
        // 0 or 65536.
        int port = body == null ? -1 : body.getIntValue("Port", -1);
        if (host == null || port <= 0 || port > 65535)
            throw new AgBadRequest("redirectio needs the Host and Port to connect to");
        InetAddress to = InetAddress.getByName(host), from = InetAddress.getByName(req.getRemoteHost());
        if (!to.equals(from) && !(to.isLoopbackAddress() && from.isLoopbackAddress()))
            throw new AgBadRequest("the console goes only to the client's own address " + from.getHostAddress());
        Socket socket = new Socket();
        // The connect gives up after 10 seconds and throws out of handle before any stream has
        // changed.
        socket.connect(new InetSocketAddress(to, port), 10000);
        PrintStream console = new PrintStream(socket.getOutputStream(), true);
        // Dropping the session's earlier console first keeps at most one stream per session in
        // m_consoles.
        restore(req.getSession());
        // After this call, System.out and System.err are taken to be MuxPrintStream instances by
        // the casts below.
        MuxPrintStream.makeSystemOutErrMultiplexer();
        ((MuxPrintStream) System.out).addStream(console);
        ((MuxPrintStream) System.err).addStream(console);
        // Keyed by session so that restore and shutdown can find and close the stream.
        m_consoles.put(req.getSession(), console);
        said(req, "console of " + m_server.getURL() + " sent to " + host + ":" + port);
    }

    /** Ends the console redirection of a session, if it has one. */
    private void restore(AgSession session)
    {
        // Returns early for a session with no redirection, so a second call does nothing.
        PrintStream console = (PrintStream) m_consoles.remove(session);
        if (console == null)
            return;
        // The instanceof checks let restore remove the stream from whichever streams are
        // MuxPrintStream at this point, then close it.
        if (System.out instanceof MuxPrintStream)
            ((MuxPrintStream) System.out).removeStream(console);
        if (System.err instanceof MuxPrintStream)
            ((MuxPrintStream) System.err).removeStream(console);
        console.close();
    }

    // B: ClusterAdmin. This server runs alone (getClusterID is -1): it belongs to no cluster.

    private void cluster(AgRequest req, String action) throws Exception
    {
        switch (action) {
        case "getCluster":
        case "getAll":
            MetaData clusters = new MetaData(); // getClusterID() is -1: in no cluster, none to list
            req.replyMeta(clusters, false);
            return;
        case "getClusterProps":
            // A cluster with no shared settings row gives null, and so a 404.
            MetaData shared = AgServerSettings.read(clusterId(req), PropertiesHelper.s_SHARED);
            if (shared == null)
                throw req.status(404); // no such cluster
            req.replyMeta(PropertiesHelper.getClusterPropsMeta(shared), false);
            return;
        case "setClusterProps":
            // Only writing cluster properties checks the Administration Write permission; the
            // reads above need only the login.
            AgPermissionsHandler.checkServer(req, "Administration", AgPermissionsHandler.WRITE);
            final MetaData body = req.getMetaBody();
            // Each "Property" child that has a Name is put into the shared row; children of other
            // types, or without a Name, are skipped, and found being false leads to 404.
            boolean found = AgServerSettings.update(clusterId(req), PropertiesHelper.s_SHARED, false, row -> {
                for (MetaData p = body == null ? null : body.getFirstChild(); p != null; p = p.getNextMetaData())
                    if ("Property".equals(p.getType()) && p.getStringValue("Name", null) != null)
                        AgServerSettings.put(row, p.getStringValue("Name", null), p.getObjectValue("Value"));
            });
            if (!found)
                throw req.status(404);
            said(req, "setClusterProps " + clusterId(req));
            req.replyOK();
            return;
        default:
            throw req.status(404);
        }
    }

    /**
     * A missing or non-numeric clusterId is refused with 400, since the default "" does not parse.
     */
    private static int clusterId(AgRequest req) throws AgBadRequest
    {
        try {
            return Integer.parseInt(req.getParameter("clusterId", ""));
        } catch (NumberFormatException e) {
            throw new AgBadRequest("clusterId must be a number");
        }
    }
}
