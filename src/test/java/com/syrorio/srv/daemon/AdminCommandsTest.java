/*
 * Starts one server process for the class with a sales webbase and runs the administration tool's
 * commands against it through ServerProcess.admin. Several tests also make a bad call whose status
 * or answer is checked. A few checks talk HTTP directly: raw requests over a socket for
 * authentication and for the action open without login, and the JDK client for default-URL
 * redirects. Tests share the server's state, such as pools and default URLs, and the server is
 * stopped after the last one.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.des.impl.misc.DatabasePlatformHelper;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rts.rtsutil.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The administration commands of the tool against one server, each with a mistake that is checked. */
public class AdminCommandsTest
{
    /**
     * One server process shared by every test; start and stop each run once around the class.
     */
    static ServerProcess g_server;

    @BeforeClass
    public static void start() throws Exception
    {
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /**
     * Runs an admin command and fails the test unless its status is 0; the result's toString
     * serves as the failure message.
     */
    static ServerProcess.Result ok(String command, String... args)
    {
        ServerProcess.Result r = g_server.admin(command, args);
        assertEquals(r.toString(), 0, r.status);
        return r;
    }

    /**
     * An HTTP request to the administration over a socket of its own (the URL handlers of this
     * process keep the credentials of the commands): the status, then the body. password null
     * sends no credentials.
     */
    static Object[] http(String method, String action, String password) throws Exception
    {
        // The port is taken from server(), which has the form host:port.
        try (Socket s = new Socket("localhost", Integer.parseInt(g_server.server().split(":")[1]))) {
            // The Basic credentials are ADMIN:password in Base64; a null password leaves the
            // header line out.
            String auth = password == null ? "" : "Authorization: Basic "
                + Base64.getEncoder().encodeToString((ServerProcess.ADMIN + ":" + password).getBytes()) + "\r\n";
            // HTTP/1.0 lets the server close the connection after its reply, so readAllBytes
            // returns. A single space is sent as a body of Content-Length 1.
            s.getOutputStream().write((method + " /" + AgHttpd.ROOT + "/Administration?action=" + action
                + " HTTP/1.0\r\nHost: localhost\r\n" + auth + "Content-Length: 1\r\n\r\n ").getBytes());
            byte[] reply = s.getInputStream().readAllBytes();
            // The body starts after the first blank line. The status is the three digits at offset
            // 9, right after "HTTP/1.x ".
            int head = new String(reply, "ISO-8859-1").indexOf("\r\n\r\n") + 4;
            return new Object[] {Integer.valueOf(new String(reply, 9, 3, "ISO-8859-1")),
                Arrays.copyOfRange(reply, head, reply.length)};
        }
    }

    @Test
    public void clearLogThenPrintLog()
    {
        ok("ServerState", "isrunning");
        ok("ClearLog", "-H", "-E");
        // After ClearLog, AgLog is expected to hold only record 1, a /Login request, and
        // AgErrorLog no records at all.
        String log = ok("PrintLog", "-H", "-E").output;
        assertTrue(log, log.contains("AgLog record 1") && log.contains("URL=/Login"));
        assertFalse(log, log.contains("AgErrorLog record"));
        assertNotEquals(0, g_server.admin("ClearLog").status); // no log named
    }

    @Test
    public void defaultUrls() throws Exception
    {
        // Without a webbase name SetDefaultURL sets the server's default; with one, it sets that
        // webbase's default.
        ok("SetDefaultURL", "-e", "/sales/home.html");
        ok("SetDefaultURL", "sales", "-e", "/sales/index.html");
        assertTrue(ok("GetDefaultURL").output.contains("/sales/home.html"));
        assertTrue(ok("GetDefaultURL", "sales").output.contains("/sales/index.html"));
        // A GET of the server or of the webbase goes to its default URL.
        HttpClient client = HttpClient.newHttpClient();
        // Each pair is a path and the Location its 302 must carry. The JDK client does not follow
        // redirects by default, so the 302 itself is seen.
        for (String[] where : new String[][] {{"/", "/sales/home.html"}, {"/sales/", "/sales/index.html"}}) {
            HttpResponse<Void> r = client.send(HttpRequest.newBuilder(URI.create("http://" + g_server.server() + where[0])).build(),
                HttpResponse.BodyHandlers.discarding());
            assertEquals(302, r.statusCode());
            assertEquals(where[1], r.headers().firstValue("Location").get());
        }
        // Clearing the webbase default must leave the server default in place; only then is the
        // server default cleared.
        ok("ClearDefaultURL", "sales");
        assertFalse(ok("GetDefaultURL", "sales").output.contains("/sales/"));
        assertTrue(ok("GetDefaultURL").output.contains("/sales/home.html"));
        ok("ClearDefaultURL");
        assertFalse(ok("GetDefaultURL").output.contains("/sales/"));
        // An unknown webbase gets an answer containing 404; its status is not checked.
        assertTrue(g_server.admin("GetDefaultURL", "nosuchdb").output.contains("404"));
    }

    @Test
    public void serverStateIsRunning()
    {
        assertTrue(ok("ServerState", "isrunning").output.contains("is running"));
        assertNotEquals(0, g_server.admin("ServerState", "running").status); // no such state
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        // The same action is refused with 401 for a wrong password and done with 200 for the right
        // one.
        assertEquals(401, http("POST", "clearLog&name=AgErrorLog", "wrong")[0]);
        assertEquals(200, http("POST", "clearLog&name=AgErrorLog", ServerProcess.PASSWORD)[0]);
    }

    @Test
    public void connectionPools()
    {
        // The orders pool names its driver by the driver-set key with -l, and the stock pool by a
        // driver class with -d.
        ok("AddCP", "orders", "-J", "-N", "-A", "app", "-W", "pw", "-l", "CloudscapeEmbeddedDriver",
            "-j", "jdbc:derby:orders", "-a", ";create=true", "-m", "1", "-x", "3");
        ok("AddCP", "stock", "-J", "-N", "-A", "app", "-W", "pw", "-d", "org.apache.derby.jdbc.EmbeddedDriver",
            "-j", "jdbc:derby:stock", "-a", ";create=true");
        assertNotEquals(0, g_server.admin("AddCP", "orders", "-J", "-N", "-A", "app", "-W", "pw", "-l",
            "CloudscapeEmbeddedDriver", "-j", "jdbc:derby:orders").status); // exists already
        // A pool whose URL names a database that does not exist is refused with an answer
        // containing 400, and it is then not listed.
        ServerProcess.Result bad = g_server.admin("AddCP", "lost", "-J", "-N", "-A", "app", "-W", "pw", "-l",
            "CloudscapeEmbeddedDriver", "-j", "jdbc:derby:no/such/db");
        assertTrue(bad.toString(), bad.status != 0 && bad.output.contains("400"));
        String list = ok("ListCP").output;
        assertTrue(list, list.contains("orders") && list.contains("stock") && !list.contains("lost"));
        assertTrue(ok("QueryCP", "orders").output.contains("MaxConns=3"));
        ok("ModifyCP", "orders", "-x", "5", "-t", "60");
        // With -a, QueryCP shows more settings, including the JDBC URL, but its output must not
        // contain Passwd.
        String q = ok("QueryCP", "orders", "-a").output;
        assertTrue(q, q.contains("MaxConns=5") && q.contains("IdleConnTimeout=60") && q.contains("JdbcURL=jdbc:derby:orders")
            && !q.contains("Passwd"));
        ok("RemoveCP", "stock");
        assertNotEquals(0, g_server.admin("RemoveCP", "stock").status); // gone
        assertFalse(ok("ListCP").output.contains("stock"));
    }

    @Test
    public void ldapProviders() throws Exception
    {
        File f = new File(g_server.dir, "ldap.xml");
        try (FileWriter w = new FileWriter(f)) {
            // A provider description in the XML form the tool reads with -a; the listing below
            // must show its server, UseSSL and user location.
            w.write("<LdapProviderInformation isObject=\"true\"><PROVIDER isObject=\"true\">"
                + "<Server>ldap.example.com:389</Server><UseSSL type=\"Boolean\">true</UseSSL>"
                + "<GroupLocation>ou=groups</GroupLocation><GroupFilter>(objectClass=group)</GroupFilter>"
                + "<GroupUserAttr>member</GroupUserAttr><UserLocation>ou=people</UserLocation>"
                + "<UserFilter>(objectClass=person)</UserFilter></PROVIDER></LdapProviderInformation>");
        }
        ok("LdapProvider", "-a", f.getPath());
        String list = ok("LdapProvider", "-l").output;
        assertTrue(list, list.contains("ldap.example.com:389") && list.contains("UseSSL = true") && list.contains("UserLocation = ou=people"));
        assertTrue(ok("LdapProvider", "-d", "other.example.com").output.contains("other.example.com")); // not listed
        ok("LdapProvider", "-d", "ldap.example.com:389");
        assertFalse(ok("LdapProvider", "-l").output.contains("ldap.example.com"));
    }

    @Test
    public void platformsAnswerWithoutLogin() throws Exception
    {
        // getDriverSets answers without credentials. Its body parses as MetaData holding a
        // DRIVERSET whose LDSKey is CloudscapeEmbeddedDriver.
        Object[] r = http("GET", "getDriverSets", null);
        assertEquals(200, r[0]);
        MetaData sets = MetaDataParser.parseStream(new ByteArrayInputStream((byte[]) r[1]), null, null);
        assertNotNull(sets.findChild("DRIVERSET", "LDSKey", "CloudscapeEmbeddedDriver", true, false));
        // The same driver set is also fetched through DatabasePlatformHelper for the host given by
        // server().
        assertNotNull(DatabasePlatformHelper.getDriverSetDescriptor(Host.fromName(g_server.server()), "CloudscapeEmbeddedDriver"));
        assertEquals(401, http("GET", "getLog&name=AgLog", null)[0]); // the rest needs a login
    }

    @Test
    public void consoleIsStreamedUntilRestore() throws Exception
    {
        ServerProcess.Result[] console = new ServerProcess.Result[1];
        // GetConsole keeps streaming until the console is restored, so it runs on its own thread,
        // and its result is handed out through a one-element array.
        Thread t = new Thread(() -> console[0] = g_server.admin("GetConsole"));
        t.start();
        // Waits up to about ten seconds, 100 polls of 100 ms, for the server output to show that
        // the console has been opened.
        for (int i = 0; i < 100 && !g_server.output().contains("console of"); i++)
            Thread.sleep(100);
        assertEquals(200, http("POST", "clearLog&name=AgTraceLog", ServerProcess.PASSWORD)[0]);
        // A restore request ends the console stream. The thread then gets up to 20 seconds to
        // finish, and the streamed text must include the clearLog done meanwhile.
        assertEquals(200, http("PUT", "restore", ServerProcess.PASSWORD)[0]);
        t.join(20000);
        assertFalse(t.isAlive());
        assertTrue(console[0].toString(), console[0].output.contains("admin: clearLog AgTraceLog"));
    }

    @Test
    public void ssswNameResolvesAgainstTheServer() throws Exception
    {
        // The ORB class and the initial context factory are set so that sssw names are looked up
        // through the server. A subcontext made under RMI is then looked up by its full name.
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        Context root = (Context) new InitialContext(env).lookup("sssw://" + g_server.server() + "/RMI");
        root.createSubcontext("admintest");
        Context sub = (Context) new InitialContext(env).lookup("sssw://" + g_server.server() + "/RMI/admintest");
        assertEquals("admintest", sub.getNameInNamespace());
    }
}
