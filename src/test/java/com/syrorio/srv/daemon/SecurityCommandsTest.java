/*
 * Starts one server with two webbases for the whole class, creates a user in a group, and seeds
 * the sales webbase with a chain of resources and an ITEMS table. The tests then drive that server
 * through the command tool and through raw HTTP requests. They check logins, how a password is
 * stored, and permission checks and sets. admin builds tool arguments with the server as an http
 * URL and the administrator credentials appended. file writes metadata text that -f reads, send
 * issues one request, and permissions builds a set or check body for send. All tests share
 * g_server, so rights set by one test stay in place for later ones.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.MetaBinaryStreamer;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Users, groups and permissions through the server: SetUserGroupInfo, SetSecurity and the rules of the rights. */
public class SecurityCommandsTest
{
    /**
     * Set once in start and stopped in stop; file also uses it, writing into its folder, so file
     * can only run after start.
     */
    static ServerProcess g_server;

    @BeforeClass
    public static void start() throws Exception
    {
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales", "-w", "shop", "jdbc:derby:shop");
        // Creates the user with password pw that send uses for every login other than the
        // administrator's, plus the clerks group that rightsAreInheritedUntilOverridden later
        // grants Read through.
        ServerProcess.Result r = admin(g_server, "SetUserGroupInfo", "-f", file("\"SetUserGroupInfo\" {"
            + " \"CreateUser\" { UserName = \"bob\"; Password = \"pw\"; }"
            + " \"CreateGroup\" { GroupName = \"clerks\"; } \"AddUserToGroup\" { UserName = \"bob\"; GroupName = \"clerks\"; } }"));
        assertEquals(r.toString(), 0, r.status);
        // Builds a parent chain by PID: the root entry sits under PID 0, Meta under the root's
        // SID, and Entities under Meta. Each INSERT ... SELECT finds its parent by name, so the
        // statements must run in this order.
        WebbaseCommandsTest.sql(g_server, "sales", "INSERT INTO AgResources (PID, Name) VALUES (0, '" + AgHttpd.ROOT + "')",
            "INSERT INTO AgResources (PID, Name) SELECT SID, 'Meta' FROM AgResources WHERE Name = '" + AgHttpd.ROOT + "'",
            "INSERT INTO AgResources (PID, Name) SELECT SID, 'Entities' FROM AgResources WHERE Name = 'Meta'",
            "CREATE TABLE ITEMS (ID INT PRIMARY KEY)");
        // Adds ITEMS to the sales table include list; setSecurity later names it as the item
        // Tables/ITEMS.
        r = admin(g_server, "ModifyTableList", "sales", "-f", file("\"TableIncludeList\" { TableNameList = strings [\"ITEMS\"]; }"));
        assertEquals(r.toString(), 0, r.status);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /** Runs a command as the administrator with the server as a URL, as these commands need it. */
    static ServerProcess.Result admin(ServerProcess server, String command, String... args)
    {
        // Six extra slots: the command and server URL at the front, and -U admin -P password at
        // the end. For three args the array has 9 entries: the args at 2..4 and the credentials at
        // 5..8.
        String[] all = new String[args.length + 6];
        all[0] = command;
        all[1] = "http://" + server.server();
        System.arraycopy(args, 0, all, 2, args.length);
        System.arraycopy(new String[] { "-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD }, 0, all, args.length + 2, 4);
        return ServerProcess.agcmd(all);
    }

    /** A text metadata file. */
    static String file(String text) throws Exception
    {
        // Created in the server's folder, so g_server must already be started; the files are left
        // there.
        File f = File.createTempFile("cmd", ".meta", g_server.dir);
        // The version header line goes before the given text.
        Files.write(f.toPath(), ("// AgMetaText Version C\n" + text + "\n").getBytes());
        return f.getPath();
    }

    /**
     * The status of a request from user (password pw, or the administrator's; null: anonymous) with
     * a metadata body; a server that does not answer in a minute fails the test.
     */
    static int send(ServerProcess server, String method, String path, String user, MetaData body) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without a body nothing is streamed and the request goes out with noBody, yet the
        // Content-Type header is still set.
        if (body != null)
            MetaDataStreamer.toStream(body, out, null, MetaDataStreamer.THIS_TREE);
        // Only the administrator name gets the administrator password; any other name, including
        // one that does not exist, is sent with pw.
        String pw = ServerProcess.ADMIN.equals(user) ? ServerProcess.PASSWORD : "pw";
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://" + server.server() + path))
            .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()))
            .header("Content-Type", MetaBinaryStreamer.getMimeType()).timeout(Duration.ofMinutes(1));
        // A null user sends no Authorization header at all; refusedSetWritesNothing expects 401
        // for that case.
        if (user != null)
            req.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes()));
        // Builds a new client for each call and discards the response body, so callers can compare
        // only the status code.
        return HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    /** A /ROOT/Permissions request: set (with one expression of the access type) or check (with the access mask). */
    static int permissions(String user, String url, String name, String type, Object arg) throws Exception
    {
        MetaData m = new MetaData();
        // A null type selects a check that carries arg as AccessRights. Any other type selects a
        // set with one EXPRESSION child named by the type, with arg as its expression.
        m.setValue("PermissionsType", type == null ? "check" : "set");
        m.setValue("URL", url);
        if (name != null)
            m.setValue("Name", name);
        if (type == null) {
            m.setValue("AccessRights", arg);
        } else {
            MetaData e = m.addChild();
            e.setType("EXPRESSION");
            e.setValue("Name", type);
            e.setValue("Expression", arg);
        }
        // Always posted to the Permissions resource under the root; the target resource travels in
        // the URL field, not in the request path.
        return send(g_server, "POST", "/" + AgHttpd.ROOT + "/Permissions", user, m);
    }

    @Test
    public void setUserGroupInfo() throws Exception
    {
        // Uses its own user and group, so deleting that user at the end leaves the user shared
        // with the other tests in place.
        ServerProcess.Result r = admin(g_server, "SetUserGroupInfo", "-f", file("\"SetUserGroupInfo\" {"
            + " \"CreateUser\" { UserName = \"carol\"; Password = \"pw\"; } \"CreateGroup\" { GroupName = \"audit\"; }"
            + " \"AddUserToGroup\" { UserName = \"carol\"; GroupName = \"audit\"; } }"));
        assertEquals(r.toString(), 0, r.status);
        assertEquals(200, send(g_server, "GET", "/Login", "carol", null));
        // The server must be stopped before this JVM can open the webmaster Derby database
        // directly.
        g_server.stop();
        String db = "jdbc:derby:" + new File(g_server.dir, "webbases/webmaster");
        try (Connection c = DriverManager.getConnection(db)) {
            // Users are kept as one metadata blob in the _USERS_ row; the loop below walks its
            // children by Name to the new user.
            ResultSet rs = c.createStatement().executeQuery("SELECT Properties FROM AgProperties WHERE ServerName = '_USERS_'");
            assertTrue(rs.next());
            MetaData carol = MetaDataParser.fromStreamNE(rs.getBinaryStream(1)).getFirstChild();
            while (!carol.getStringValue("Name").equals("carol"))
                carol = carol.getNextMetaData();
            assertNotEquals("pw", carol.getStringValue("Password"));
        }
        // Shutting Derby down in this JVM releases the database for the restarted server; Derby
        // reports the shutdown as an SQLException, which is ignored.
        try {
            DriverManager.getConnection(db + ";shutdown=true");
        } catch (SQLException e) {
        }
        g_server.restart();
        // A 200 after the restart shows the user was read back from storage.
        assertEquals(200, send(g_server, "GET", "/Login", "carol", null));
        r = admin(g_server, "SetUserGroupInfo", "DeleteUser", "carol");
        assertEquals(r.toString(), 0, r.status);
        assertEquals(401, send(g_server, "GET", "/Login", "carol", null));
    }

    @Test
    public void setSecurity() throws Exception
    {
        // One Permission that grants only the administrator. It is reused for server
        // administration and for the database, and with Write turned into Read for the ITEMS item.
        String admin = "\"Permission\" { Type = \"Write\"; Expression = \"userID() in (userID('admin'))\"; }";
        ServerProcess.Result r = admin(g_server, "SetSecurity", "sales", "-f", file("\"SecurityPermissions\" {"
            + " \"ServerAdministration\" { " + admin + " } \"DatabasePermissions\" { " + admin + " }"
            + " \"ItemPermissions\" { Items = strings [\"Tables/ITEMS\"]; " + admin.replace("Write", "Read") + " } }"));
        assertEquals(r.toString(), 0, r.status);
        assertEquals(403, permissions("bob", "sales/" + AgHttpd.ROOT + "/Meta/Tables/ITEMS", null, null, 1));
        assertEquals(200, permissions("admin", "sales/" + AgHttpd.ROOT + "/Meta/Tables/ITEMS", null, null, 1));
        // Each write-style request from the user created in start gets 403, while the HEAD on the
        // webbase still gets 200.
        assertEquals(403, send(g_server, "DELETE", "/sales/", "bob", null));
        assertEquals(403, send(g_server, "POST", "/" + AgHttpd.ROOT + "/Administration?action=clearLog&name=AgLog", "bob", null));
        assertEquals(403, send(g_server, "POST", "/sales?action=committablelistchanges", "bob", new MetaData()));
        assertEquals(200, send(g_server, "HEAD", "/sales", "bob", null));
        assertEquals(403, send(g_server, "PUT", "/sales/" + AgHttpd.ROOT + "/Pages/x.html", "bob", new MetaData()));
        assertEquals(403, permissions("bob", "sales/" + AgHttpd.ROOT, null, null, 2));
    }

    @Test
    public void rightsAreInheritedUntilOverridden() throws Exception
    {
        String item = "sales/" + AgHttpd.ROOT + "/Meta/Entities";
        // Sets Read on the sales entry under Meta/Webbases, chosen by Name; the Entities item
        // below it inherits that rule, so the next check by the group member gets 403.
        assertEquals(200, permissions("admin", AgHttpd.ROOT + "/Meta/Webbases", "sales", "Read", "userID() in (userID('admin'))"));
        assertEquals(403, permissions("bob", item, null, null, 1));
        assertEquals(200, permissions("admin", item, null, null, 1));
        // Overrides the rule at Entities for the clerks group: afterwards the member passes the
        // check there, but still fails it on the webbase root.
        assertEquals(200, permissions("admin", item, null, "Read", "userID() userin (groupID('clerks'))"));
        assertEquals(200, permissions("bob", item, null, null, 1));
        assertEquals(403, permissions("bob", "sales/" + AgHttpd.ROOT, null, null, 1));
    }

    @Test
    public void refusedCheckAndSet() throws Exception
    {
        // Protects the Security resource for the administrator alone; after that the other user
        // can neither check it nor set it, while the administrator can still check it.
        assertEquals(200, permissions("admin", AgHttpd.ROOT + "/Security", "Security", "Protect", "userID() in (userID('admin'))"));
        assertEquals(403, permissions("bob", AgHttpd.ROOT + "/Security", "Security", null, 4));
        assertEquals(403, permissions("bob", AgHttpd.ROOT + "/Security", "Security", "Write", "true"));
        assertEquals(200, permissions("admin", AgHttpd.ROOT + "/Security", "Security", null, 4));
    }

    @Test
    public void setSecurityAgainLeavesUnnamedTypesUnset() throws Exception
    {
        String admin = "Expression = \"userID() in (userID('admin'))\"; }";
        String sec = file("\"SecurityPermissions\" { \"DatabasePermissions\" {"
            + " \"Permission\" { Type = \"Protect\"; " + admin + " \"Permission\" { Type = \"Write\"; " + admin + " } }");
        // Applies the same file twice; afterwards a check with mask 1 still passes for the user
        // from start while mask 2 is refused.
        for (int i = 0; i < 2; i++) {
            ServerProcess.Result r = admin(g_server, "SetSecurity", "shop", "-f", sec);
            assertEquals(r.toString(), 0, r.status);
        }
        assertEquals(200, permissions("bob", "shop/" + AgHttpd.ROOT, null, null, 1));
        assertEquals(403, permissions("bob", "shop/" + AgHttpd.ROOT, null, null, 2));
    }

    @Test
    public void refusedSetWritesNothing() throws Exception
    {
        // With Security protected, the set on Security/Refused gets 403; together with the
        // anonymous set's 401, the count of resources named Anonymous or Refused in the webmaster
        // database must stay 0.
        assertEquals(200, permissions("admin", AgHttpd.ROOT + "/Security", "Security", "Protect", "userID() in (userID('admin'))"));
        assertEquals(401, permissions(null, AgHttpd.ROOT + "/Anonymous", null, "Read", "true"));
        assertEquals(403, permissions("bob", AgHttpd.ROOT + "/Security/Refused", null, "Read", "true"));
        assertEquals(0, WebbaseCommandsTest.sql(g_server, "webbases/webmaster",
            "SELECT COUNT(*) FROM AgResources WHERE Name IN ('Anonymous', 'Refused')"));
    }

    /** Four times the pool's default maximum (4) of parallel GETs of a page with rights: each is answered. */
    @Test
    public void parallelRequestsWithRightsAreAllAnswered() throws Exception
    {
        String page = "/sales/" + AgHttpd.ROOT + "/Pages/parallel.html";
        HttpRequest put = HttpRequest.newBuilder(URI.create("http://" + g_server.server() + page)).PUT(HttpRequest.BodyPublishers.ofString("<p>x</p>"))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((ServerProcess.ADMIN + ":" + ServerProcess.PASSWORD).getBytes()))
            .header("Content-Type", "text/html").build();
        // 201 confirms that the administrator's PUT created the page.
        assertEquals(201, HttpClient.newHttpClient().send(put, HttpResponse.BodyHandlers.discarding()).statusCode());
        // The page path without its leading slash becomes the permission's URL.
        assertEquals(200, permissions("admin", page.substring(1), null, "Read", "userID() in (userID('admin'))"));
        // Sixteen threads let all sixteen GETs be in flight at once; invokeAll waits for every one
        // of them before the asserts run.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        try {
            Callable<Integer> get = () -> send(g_server, "GET", page, "admin", null);
            for (Future<Integer> r : pool.invokeAll(Collections.nCopies(16, get)))
                assertEquals(200, (int) r.get());
        } finally {
            // Runs in finally, so the pool ends even when an assertion or a request failure stops
            // the test.
            pool.shutdownNow();
        }
    }
}
