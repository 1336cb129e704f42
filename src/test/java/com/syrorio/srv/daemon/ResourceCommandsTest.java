/*
 * Runs the tool's resource commands, raw HTTP requests and a few library helpers against one
 * server shared by the whole class. It then checks through folder listings, metadata reads and
 * plain GETs what each command left in the webbases. Commands go through ServerProcess.agcmd via
 * run. A command that ends its JVM runs instead in a child process through bin/run, via main. ok
 * turns a non-zero status into a failure carrying the result. All tests share the server and its
 * webbases, so what one test stores stays there for the others.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.des.impl.desutil.DesObjectMetaPacker;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rts.rtsutil.DBMDUtil;
import com.syrorio.rts.rtsutil.DesObjectInfoHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipInputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource commands of the tool against the webbase resource tree of a running server: sales
 * and hr start empty, shop holds a table made before its first start.
 */
public class ResourceCommandsTest
{
    /**
     * Started once in start and stopped in stop.
     */
    static ServerProcess g_server;
    static String g_url;
    /**
     * Temp folder for the shop database, generated sources and classes, and the files passed to
     * commands.
     */
    static File g_dir;

    @BeforeClass
    public static void start() throws Exception
    {
        AGC.initFromApplication(null, null, new String[0]);
        g_dir = Files.createTempDirectory("resources").toFile();
        // The shop database lives in the temp folder, unlike sales and hr, which are given as bare
        // Derby names.
        String shop = "jdbc:derby:" + new File(g_dir, "shop");
        try (Connection c = DriverManager.getConnection(shop + ";create=true")) {
            // These tables exist before the server first opens shop. Derby stores the unquoted
            // names upper-cased, as CUSTOMERS and ORDERS, which the table checks look for.
            c.createStatement().execute("CREATE TABLE customers (id INT NOT NULL PRIMARY KEY, name VARCHAR(40))");
            c.createStatement().execute("CREATE TABLE orders (id INT NOT NULL PRIMARY KEY)");
        }
        try {
            // Shuts down embedded Derby's copy of shop in this JVM, so the server's own process
            // can boot the same database.
            DriverManager.getConnection(shop + ";shutdown=true");
        } catch (SQLException e) {
            // a database that shuts down says so with an exception
        }
        // Three -w pairs, each a webbase name followed by its database.
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales", "-w", "hr", "jdbc:derby:hr", "-w", "shop", shop);
        g_url = "http://" + g_server.server();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /** Runs a command as the administrator, with the server given as a URL. */
    static ServerProcess.Result run(String command, String... args)
    {
        String[] all = new String[args.length + 6];
        all[0] = command;
        all[1] = g_url;
        System.arraycopy(args, 0, all, 2, args.length);
        System.arraycopy(new String[] {"-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD}, 0, all, args.length + 2, 4);
        return ServerProcess.agcmd(all);
    }

    static ServerProcess.Result ok(ServerProcess.Result r)
    {
        // Fails with the whole result as the message, so the command's output shows; returns r for
        // chaining.
        assertEquals(r.toString(), 0, r.status);
        return r;
    }

    /** A request of the JDK's own client as the administrator. */
    static HttpResponse<byte[]> send(String method, String path, String type, byte[] body) throws Exception
    {
        // A null body sends no body at all; Basic credentials are put on every request.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(g_url + path)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((ServerProcess.ADMIN + ":" + ServerProcess.PASSWORD).getBytes()));
        // Content-Type is set only when given, so GET, HEAD and DELETE go without one.
        if (type != null)
            b.header("Content-Type", type);
        // The status is not checked here; each test asserts the status it expects, including 401,
        // 403 and 404.
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The entries of a folder (its location under the webbase, as AGC names it). */
    static MetaData list(String db, String folder) throws Exception
    {
        return g_server.list(db, folder);
    }

    static String typeOf(MetaData list, String name)
    {
        // Finds the child whose Name is name; null when none has it.
        MetaData entry = list.findChild(null, "Name", name);
        // The stored type is compared after ContentType.getBasicType, not as stored.
        return entry == null ? null : ContentType.getBasicType(entry.getStringValue("Content-Type", null));
    }

    /** A source file of its own under the test folder, and its class compiled beside it. */
    static File source(String pkg, String name, String body) throws Exception
    {
        // The package becomes folders under the temp folder, and the source is written there with
        // the body wrapped in a public class.
        File dir = new File(g_dir, pkg.replace('.', '/'));
        dir.mkdirs();
        File f = new File(dir, name + ".java");
        Files.write(f.toPath(), ("package " + pkg + ";\n\npublic class " + name + "\n{\n" + body + "}\n").getBytes());
        // -d with the temp folder puts the class in the same package folder as its source, which
        // classFile relies on. A failed compile fails the test, and getSystemJavaCompiler needs a
        // JDK, since it returns null without one.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", g_dir.getPath(), f.getPath()));
        return f;
    }

    static File classFile(File source)
    {
        // For example …/com/imp/Hello.java gives …/com/imp/Hello.class.
        return new File(source.getPath().replace(".java", ".class"));
    }

    static URL url(String db, String path) throws Exception
    {
        // For example url("hr", "x") gives g_url + "/hr/x"; path is used as given, with no leading
        // slash.
        return new URL(g_url + "/" + db + "/" + path);
    }

    @Test
    public void createPackageMakesAPackageInBothTrees() throws Exception
    {
        ok(run("CreatePackage", "sales", "com.acme.util"));
        // One command makes two entries: a package named util under com/acme/ in the agents tree,
        // and a folder named util under /com/acme/ in the class tree.
        assertEquals(ContentType.STR_AG_PACKAGE, typeOf(list("sales", AGC.getInvokedAgentsPath() + "com/acme/"), "util"));
        assertEquals(ContentType.STR_AG_DIR, typeOf(list("sales", AGC.getClassPath() + "/com/acme/"), "util"));
    }

    @Test
    public void storedObjectAnswersItsBytesAndTypeAndGoes() throws Exception
    {
        String page = "/hr/" + AGC.getPagesPath() + "plain.html";
        // A PUT into a folder that does not exist gives 404, while the same PUT into an existing
        // folder creates the page with 201.
        assertEquals(404, send("PUT", "/hr/" + AGC.getPagesPath() + "none/plain.html", "text/html", "x".getBytes()).statusCode());
        assertEquals(201, send("PUT", page, "text/html", "<p>x</p>".getBytes()).statusCode());
        HttpResponse<byte[]> r = send("GET", page, null, null);
        assertEquals("<p>x</p>", new String(r.body()));
        // The type given in the PUT is what a GET returns.
        assertEquals("text/html", r.headers().firstValue("Content-Type").get());
        assertEquals(200, send("DELETE", page, null, null).statusCode());
        // HEAD after DELETE gives 404, which shows the page is really gone and not only hidden
        // from GET.
        assertEquals(404, send("HEAD", page, null, null).statusCode());
    }

    @Test
    public void importClassOverwritesOnlyWithO() throws Exception
    {
        File src = source("com.imp", "Hello", "    public String hi() { return \"hi\"; }\n");
        ok(run("ImportClass", "sales", classFile(src).getPath()));
        // A second import of the same class without -o must fail, and the same import with -o must
        // succeed.
        assertNotEquals(0, run("ImportClass", "sales", classFile(src).getPath()).status);
        ok(run("ImportClass", "sales", classFile(src).getPath(), "-o"));
        assertEquals("text/x-java-class", typeOf(list("sales", AGC.getClassPath() + "/com/imp/"), "Hello.class"));
    }

    @Test
    public void exportSourceGivesBackTheImportedSource() throws Exception
    {
        File src = source("com.src", "Greeter", "    public String greet(String who) { return \"Hello, \" + who; }\n");
        ok(run("ImportSource", "sales", src.getPath()));
        File out = new File(g_dir, "Greeter.out.java");
        ok(run("ExportSource", "sales", "com.src.Greeter", out.getPath()));
        // The export must match the imported file byte for byte.
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath()));
    }

    @Test
    public void buildCompilesAnImportedSourceAgentIntoTheClassTree() throws Exception
    {
        File src = source("com.bld", "Greeter", "    public String greet(String who) { return \"Hi, \" + who; }\n");
        ok(run("ImportSource", "sales", src.getPath()));
        // Build takes the object as Objects/com/bld/Greeter. The run must both succeed and report
        // "no errors", and the compiled class must then be in the class tree.
        assertTrue(ok(run("Build", "sales", "Objects/com/bld/Greeter")).output.contains("no errors"));
        assertEquals("text/x-java-class", typeOf(list("sales", AGC.getClassPath() + "/com/bld/"), "Greeter.class"));
    }

    @Test
    public void importMediaStoresAnImageAndAJar() throws Exception
    {
        File image = new File(g_dir, "dot.gif");
        // The image bytes are kept exactly as decoded; the test compares them byte for byte after
        // the round trip.
        Files.write(image.toPath(), Base64.getDecoder().decode("R0lGODlhAQABAAAAACH5BAEKAAEALAAAAAABAAEAAAICTAEAOw=="));
        File jar = new File(g_dir, "lib.jar");
        // A jar with a single one-byte entry, a.txt.
        try (JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("a.txt"));
            out.write('a');
        }
        // One ImportMedia call takes both files. The image goes to the images folder and the jar
        // to the jars folder, each chosen by the file's kind.
        ok(run("ImportMedia", "sales", image.getPath(), jar.getPath()));
        assertArrayEquals(Files.readAllBytes(image.toPath()), send("GET", "/sales/" + AGC.getImagesPath() + "dot.gif", null, null).body());
        assertEquals("application/x-jar-file", typeOf(list("sales", AGC.getJarsPath()), "lib.jar"));
    }

    @Test
    public void folderListsPackagesObjectsAndJarsWithTheirTypes() throws Exception
    {
        String dir = "/hr/" + AGC.getJarObjectsPath();
        // A package is created by a PUT whose type carries resource-class=Directory, with "*" as
        // the body.
        assertEquals(201, send("PUT", dir + "pkg/", ContentType.STR_AG_PACKAGE + ";resource-class=Directory", "*".getBytes()).statusCode());
        assertEquals(201, send("PUT", dir + "x.jar", "application/x-jar-file", new byte[] {1}).statusCode());
        assertEquals(201, send("PUT", dir + "obj", "text/x-java-class;resource-class=Class", new byte[] {2}).statusCode());
        MetaData list = list("hr", AGC.getJarObjectsPath());
        assertEquals(ContentType.STR_AG_PACKAGE, typeOf(list, "pkg"));
        assertEquals("application/x-jar-file", typeOf(list, "x.jar"));
        // The type was sent with ;resource-class=Class, yet the listing gives plain
        // text/x-java-class.
        assertEquals("text/x-java-class", list.findChild(null, "Name", "obj").getStringValue("Content-Type"));
    }

    /** ImportPage, in a process of its own: the command ends its program, and the JVM with it. */
    static void importPage(String db, File page, String... switches) throws Exception
    {
        // The switches go after the credentials; for example "-o" follows "-P password".
        String[] args = {"ImportPage", g_url, db, page.getPath(), "-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD};
        String[] all = Arrays.copyOf(args, args.length + switches.length);
        System.arraycopy(switches, 0, all, args.length, switches.length);
        ok(main("com.syrorio.des.cmd.AgoCommandLineProcessor", all));
    }

    @Test
    public void importPageThenOverwriteIsServedByAPlainGet() throws Exception
    {
        File page = new File(g_dir, "welcome.html");
        Files.write(page.toPath(), "<html><body>one</body></html>".getBytes());
        // The second import writes new content to the same file and must use -o to replace the
        // stored page.
        importPage("sales", page);
        Files.write(page.toPath(), "<html><body>two</body></html>".getBytes());
        importPage("sales", page, "-o");
        // A GET with no Authorization header must still be served the new content.
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
            URI.create(g_url + "/sales/" + AGC.getPagesPath() + "welcome.html")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("<html><body>two</body></html>", new String(r.body()));
        assertEquals("text/html", r.headers().firstValue("Content-Type").get());
    }

    @Test
    public void importPageKeepsItsUrlListAndBuildReachesThePageGenerator() throws Exception
    {
        File page = new File(g_dir, "linked.html");
        Files.write(page.toPath(), "<p>linked</p>".getBytes());
        // -e takes a ;-separated list of URLs, stored as the URL value of the page's metadata.
        importPage("hr", page, "-e", "a.html;b.html");
        // ?action=gaci makes the server return the page's metadata rather than its content.
        MetaData meta = MetaDataParser.fromURL(url("hr", AGC.getPagesPath() + "linked.html?action=gaci"));
        assertArrayEquals(new String[] {"a.html", "b.html"}, meta.getStringArrayValue("URL"));
        assertEquals("<p>linked</p>", new String(send("GET", "/hr/" + AGC.getPagesPath() + "linked.html", null, null).body()));
        ServerProcess.Result r = main("com.syrorio.des.cmd.AgoCommandLineProcessor", "Build", g_url, "hr", "Pages/linked.html", "-U",
            ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD);
        // Build on this page must exit with status 1 and report Bad Code Generator, so the build
        // reached the generator named in the test.
        assertEquals(r.toString(), 1, r.status);
        assertTrue(r.output, r.output.contains("Bad Code Generator"));
    }

    @Test
    public void deleteAnObjectThenAFolderAndReportAMissingOne() throws Exception
    {
        ok(run("CreatePackage", "hr", "com.del"));
        File src = source("com.del", "Gone", "");
        ok(run("ImportClass", "hr", classFile(src).getPath()));
        // Kept is not deleted on its own; it checks that the recursive delete removes a package
        // that still holds classes.
        ok(run("ImportClass", "hr", classFile(source("com.del", "Kept", "")).getPath()));
        URL gone = url("hr", AGC.getInvokedAgentsPath() + "com/del/Gone");
        // deleteItem takes the agent's path, yet it must also remove Gone.class from the class
        // tree.
        assertTrue(DesObjectInfoHelper.deleteItem(gone));
        assertEquals(null, typeOf(list("hr", AGC.getClassPath() + "/com/del/"), "Gone.class"));
        assertTrue(DesObjectInfoHelper.deletePackageRecursively(url("hr", AGC.getInvokedAgentsPath() + "com/del")));
        assertEquals(null, typeOf(list("hr", AGC.getInvokedAgentsPath() + "com/"), "del"));
        // DELETE on the package that was just removed gives 404, and DELETE on the webbase root
        // folder is refused with 403.
        assertEquals(404, send("DELETE", "/hr/" + AGC.getInvokedAgentsPath() + "com/del", null, null).statusCode());
        assertEquals(403, send("DELETE", "/hr/" + AgHttpd.ROOT + "/", null, null).statusCode());
    }

    @Test
    public void deleteWithIGoesPastAFailingItemAndStillFails() throws Exception
    {
        File page = new File(g_dir, "gone.html");
        Files.write(page.toPath(), "<p>gone</p>".getBytes());
        importPage("hr", page);
        File items = new File(g_dir, "delete.meta");
        // Lists two items, TABLES and the page; -i makes Delete go on past an item that fails.
        Files.write(items.toPath(), "// AgMetaText Version C\n{\n  Items = strings [\"TABLES\", \"Pages/gone.html\"];\n}\n".getBytes());
        ServerProcess.Result r = run("Delete", "hr", "-f", items.getPath(), "-i");
        // The run still exits 1 because one item failed, yet the page item was carried out, as the
        // 404 shows.
        assertEquals(r.toString(), 1, r.status);
        assertEquals(404, send("GET", "/hr/" + AGC.getPagesPath() + "gone.html", null, null).statusCode());
    }

    @Test
    public void publishToFileThenFromFileIntoASecondWebbase() throws Exception
    {
        File src = source("com.pub", "Item", "    int n;\n");
        ok(run("ImportSource", "sales", src.getPath()));
        File packed = new File(g_dir, "Item.meta");
        // Packs the agent from sales into a file; the last argument is 0.
        DesObjectMetaPacker.pack(url("sales", AGC.getInvokedAgentsPath() + "com/pub/Item"), packed, 0);
        ok(run("PublishFromFile", "hr", packed.getPath()));
        MetaData agent = MetaDataParser.fromURL(url("hr", AGC.getInvokedAgentsPath() + "com/pub/Item"));
        // The published agent in hr must carry the original source text as the Code value of its
        // WHOLECODE child.
        assertEquals(new String(Files.readAllBytes(src.toPath())), agent.findChild("WHOLECODE", null, null).getStringValue("Code"));
    }

    @Test
    public void publishCarriesObjectsAndTables() throws Exception
    {
        File page = new File(g_dir, "shop.html");
        Files.write(page.toPath(), "<p>shop</p>".getBytes());
        importPage("shop", page);
        File items = new File(g_dir, "items.meta");
        // The page is named under PAGES in upper case, and TABLES carries the shop tables made in
        // start.
        Files.write(items.toPath(), "// AgMetaText Version C\n{\n  Items = strings [\"TABLES\", \"PAGES/shop.html\"];\n}\n".getBytes());
        // Publishes from shop to sales with two credential pairs, given by -U/-P and by -V/-Q.
        ok(ServerProcess.agcmd("Publish", g_url, "shop", g_url, "sales", "-f", items.getPath(), "-U", ServerProcess.ADMIN,
            "-P", ServerProcess.PASSWORD, "-V", ServerProcess.ADMIN, "-Q", ServerProcess.PASSWORD));
        assertEquals("<p>shop</p>", new String(send("GET", "/sales/" + AGC.getPagesPath() + "shop.html", null, null).body()));
        MetaData tables = MetaDataParser.fromURL(url("sales", AGC.getTablesPath()));
        // The lookups ignore case, so the table names match in whatever case the listing gives
        // them.
        assertTrue(tables.findChildIgnoreCase("TABLE", "Name", "CUSTOMERS") != null);
        assertTrue(tables.findChildIgnoreCase("TABLE", "Name", "ORDERS") != null);
    }

    /** The status of a PUT of a text metadata body to the path, anonymous (null user) or as user with password pw. */
    static int put(String user, String path, String body) throws Exception
    {
        // The text is parsed as AgMetaText Version C before being sent; put returns only the
        // status.
        return SecurityCommandsTest.send(g_server, "PUT", path, user, MetaDataParser.parseStream(
            new ByteArrayInputStream(("// AgMetaText Version C\n" + body + "\n").getBytes()), null, null));
    }

    @Test
    public void tablesRefuseAWriteThatTheRightsRefuse() throws Exception
    {
        // bob is an ordinary user with no rights beyond those the security set below allows.
        ok(run("SetUserGroupInfo", "CreateUser", "-u", "bob", "-p", "pw"));
        File sec = new File(g_dir, "sec.meta");
        // Write to shop is allowed only when the expression is true, that is only for the
        // administrator's user ID.
        Files.write(sec.toPath(), ("// AgMetaText Version C\n\"SecurityPermissions\" { \"DatabasePermissions\" { \"Permission\" {"
            + " Type = \"Write\"; Expression = \"userID() in (userID('" + ServerProcess.ADMIN + "'))\"; } } }\n").getBytes());
        ok(run("SetSecurity", "shop", "-f", sec.getPath()));
        String tables = "/shop/" + AGC.getTablesPath();
        // An anonymous write gives 401, and bob, who is logged in but not allowed, gets 403.
        assertEquals(401, put(null, tables, "\"X\" { \"TABLE\" { Name = \"ORDERS\"; State = 2; } }"));
        assertEquals(403, put("bob", tables, "\"X\" { \"TABLE\" { Name = \"CUSTOMERS\"; State = 2; } }"));
        MetaData list = MetaDataParser.fromURL(url("shop", AGC.getTablesPath()));
        // Both tables must still be listed after the refused writes.
        assertTrue(list.findChildIgnoreCase("TABLE", "Name", "ORDERS") != null && list.findChildIgnoreCase("TABLE", "Name", "CUSTOMERS") != null);
    }

    @Test
    public void rebuildJarPacksWhatItsMetaNames() throws Exception
    {
        String image = g_url + "/sales/" + AGC.getImagesPath() + "in.gif";
        // The image is stored first, so the jar metadata below can point at it by URL.
        assertEquals(201, send("PUT", "/sales/" + AGC.getImagesPath() + "in.gif", "image/gif", "GIF".getBytes()).statusCode());
        MetaData jar = new MetaData("Jar");
        jar.setValue("Name", "app.jar");
        MetaData item = jar.addChild();
        item.setValue("Name", "in.gif");
        item.setValue("URL", image);
        item.setValue("Content-Type", "image/gif");
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        MetaDataStreamer.toStream(jar, meta, null, MetaDataStreamer.THIS_TREE);
        // The deployed-jar content type with text/ changed to application/, as used for the
        // metadata PUT below.
        String jarType = ContentType.STR_AG_DEPLOYED_JAR.replace("text/", "application/");
        assertEquals(201, send("PUT", "/sales/" + AGC.getJarObjectsPath() + "app.jar", jarType, meta.toByteArray()).statusCode());
        // An empty jar is stored under the same name, for RebuildJAR to replace with what the
        // metadata names.
        assertEquals(201, send("PUT", "/sales/" + AGC.getJarsPath() + "app.jar", "application/x-jar-file", new byte[0]).statusCode());
        ok(run("RebuildJAR", "sales", "app.jar"));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(send("GET", "/sales/" + AGC.getJarsPath() + "app.jar", null, null).body()));
        // The rebuilt jar's first entry must be the image named in the metadata.
        assertTrue(in.getNextEntry().getName().endsWith("in.gif"));
        // Rebuilding a jar with no metadata must fail.
        assertNotEquals(0, run("RebuildJAR", "sales", "none.jar").status);
    }

    /** Runs a main class as bin/run does, in a process of its own (these mains exit), returning its status and what it printed. */
    static ServerProcess.Result main(String className, String... args) throws Exception
    {
        String[] cmd = new String[args.length + 2];
        // Needs the SS_ROOT system property to find bin/run.
        cmd[0] = new File(System.getProperty("SS_ROOT"), "bin/run").getPath();
        cmd[1] = className;
        System.arraycopy(args, 0, cmd, 2, args.length);
        // stderr is merged into stdout, so the output shows both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        return new ServerProcess.Result(p.waitFor(), out);
    }

    @Test
    public void dbmdUtilComparesTheTablesOfTwoWebbases() throws Exception
    {
        // Compares shop, which holds two tables, with hr. CUSTOMERS must appear in the output and
        // not at its very start.
        String out = main(DBMDUtil.class.getName(), "-F", g_server.server() + "/shop", "-T", g_server.server() + "/hr").output;
        assertTrue(out, out.indexOf("CUSTOMERS") > 0);
    }

    @Test
    public void metaDataParserDumpsAServerFolder() throws Exception
    {
        ok(run("CreatePackage", "hr", "org.dump"));
        // The dump of the org/ folder must show the package named "dump" together with the package
        // content type.
        String out = main("com.syrorio.rt.util.MetaDataParser", g_url + "/hr/" + AGC.getInvokedAgentsPath() + "org/").output;
        assertTrue(out, out.indexOf("\"dump\"") > 0 && out.indexOf(ContentType.STR_AG_PACKAGE) > 0);
    }
}
