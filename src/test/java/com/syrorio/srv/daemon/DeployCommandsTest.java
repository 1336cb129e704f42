/*
 * Deploys generated J2EE archives into a single running server and checks what each deployment
 * leaves in the webbase's jar-object and jar folders. Archives, descriptors and plans are built in
 * memory by archive, dd, plan and olderPlan, and written under one temp folder by file. Commands
 * reach the server in three ways: through ServerProcess.admin, through an older deployer's
 * processor run inside this JVM by older, or through the CTS harness and deployer classes called
 * directly. Results are read back through list and typeOf, which give null for a missing entry,
 * and through stored, which pulls an entry out of a stored archive over HTTP.
 */
package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.cts.harness.Harness;
import com.sun.cts.porting.DeploymentInfo;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;
import com.syrorio.des.impl.deploy.AgCARDeployer;
import com.syrorio.des.impl.deploy.AgWARDeployer;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.naming.NamingContextImpl;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.rtsutil.WebBase;
import com.syrorio.shr.util.CompileCache;
import com.syrorio.srvtools.ctsdeploy.CTSEJBDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/** The deploy commands of the tool against a running server: what they store in the sales webbase's resource tree. */
public class DeployCommandsTest
{
    /**
     * Format for a deployment plan taking kind, kind and body. The first %s and both %1$s give the
     * lower-case kind, %S gives it upper-cased, and the last %s takes the third argument. For
     * "war" with body B this gives DOCTYPE warJarOptions with public id "-//Syrorio//DTD J2EE WAR
     * Deployment Plan//EN" and <warJarOptions><warJar>B</warJar></warJarOptions>.
     */
    static final String PLAN = "<?xml version=\"1.0\"?>\n<!DOCTYPE %sJarOptions PUBLIC \"-//Syrorio//DTD J2EE %S Deployment Plan//EN\" \"x.dtd\">\n<%1$sJarOptions><%1$sJar>%s</%1$sJar></%1$sJarOptions>";
    /**
     * Plan body for hello.war, reused as the warJar module inside the EAR plans, so the web module
     * has the same settings in both kinds of deploy.
     */
    static final String WEB = "<isEnabled>true</isEnabled><urls><el>hello</el></urls><warJarName>hello.war</warJarName>";

    /**
     * One server for every test in the class, so whatever a test deploys stays there for the tests
     * that run after it.
     */
    static ServerProcess g_server;
    /**
     * Temp folder under which file writes every archive, plan and descriptor, and which also holds
     * the compile cache and the harness TEMP.
     */
    static File g_dir;

    @BeforeClass
    public static void start() throws Exception
    {
        // AGC is set up in this JVM before the tests and helpers call its path getters.
        AGC.initFromApplication(null, null, new String[0]);
        g_dir = Files.createTempDirectory("deploy").toFile();
        // Points the compile cache's temp folder into this class's temp folder, so compiles run
        // inside this JVM, such as those of the older deployers, write there.
        CompileCache.getPreferences().setValue("TempDir", new File(g_dir, "cache").getPath());
        // Starts the server with an added webbase named sales on the Derby database
        // jdbc:derby:sales; the harness tests use the webmaster webbase instead.
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        g_server.stop();
    }

    /** An archive of name/content pairs (content a String or bytes), with a Main-Class when main is given. */
    static byte[] archive(String main, Object... entries) throws Exception
    {
        // The manifest version goes in first among the main attributes; Main-Class is added only
        // when main is given, which the older client deployer uses when a jar has no descriptor.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (main != null)
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes, manifest)) {
            // Entries come in name/content pairs, so entries must have an even length. An odd
            // count ends in an ArrayIndexOutOfBoundsException, and a content that is neither
            // String nor byte[] ends in a ClassCastException.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            }
        }
        // The jar stream is closed before this, so the manifest and the last entry are already in
        // the bytes.
        return bytes.toByteArray();
    }

    static String file(String name, byte[] content) throws Exception
    {
        // Names may hold folders such as "older/bad.war" or "car/client.jar"; parent folders are
        // created and an existing file is overwritten.
        File f = new File(g_dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    static String plan(String kind, String body) throws Exception
    {
        // Writes the plan as <kind>plan.xml, so each call for the same kind replaces the previous
        // plan of that kind; for example plan("rar", …) always writes rarplan.xml.
        return file(kind + "plan.xml", String.format(PLAN, kind, kind, body).getBytes("UTF-8"));
    }

    /** A J2EE descriptor: its root element, the DTD's public name, and its content. */
    static String dd(String root, String dtd, String body)
    {
        // Builds a descriptor with a Sun public id of the form "-//Sun Microsystems, Inc.//DTD
        // <dtd>//EN". For example dd("web-app", "Web Application 2.3", body) gives a web.xml whose
        // root is <web-app>.
        return "<?xml version=\"1.0\"?>\n<!DOCTYPE " + root + " PUBLIC \"-//Sun Microsystems, Inc.//DTD " + dtd + "//EN\" \"x.dtd\">\n<" + root + ">" + body + "</" + root + ">";
    }

    /** A plan of the older format, beside the older plan DTDs that its DOCTYPE names. */
    static String olderPlan(String kind, String body) throws Exception
    {
        // An EAR plan of the older format names deploy-ear_1_2.dtd; every other kind names
        // deploy-ejb_1_1.dtd.
        String dtd = "ear".equals(kind) ? "deploy-ear_1_2.dtd" : "deploy-ejb_1_1.dtd";
        // Copies the named DTD and the ones it may pull in from the DTDs folder of the working
        // directory into old/, beside the plan. A relative SYSTEM id is resolved against the
        // plan's own location. For a non-EAR kind, deploy-ejb_1_1.dtd is simply written twice.
        for (String name : new String[] { dtd, "deploy-ejb_1_1.dtd", "j2ee-any.dtd" })
            file("old/" + name, Files.readAllBytes(new File("DTDs", name).toPath()));
        // The regex runs greedily only to the end of the DOCTYPE line, because . does not match a
        // newline. For "ear" the DOCTYPE becomes <!DOCTYPE earJarOptions SYSTEM
        // "deploy-ear_1_2.dtd">, and the rest of the plan is as plan would write it.
        return file("old/" + kind + ".xml", String.format(PLAN, kind, kind, body).replaceFirst("PUBLIC .*>", "SYSTEM \"" + dtd + "\">").getBytes("UTF-8"));
    }

    static byte[] war() throws Exception
    {
        // A minimal web archive: a 2.3 web.xml and one static page, with no classes or JSPs to
        // compile.
        return archive(null, "WEB-INF/web.xml", dd("web-app", "Web Application 2.3", "<display-name>Hello</display-name>"), "index.html", "<html/>");
    }

    static byte[] client() throws Exception
    {
        // A client jar whose manifest names demo.Client as its Main-Class, with a 1.3
        // application-client.xml.
        return archive("demo.Client", "META-INF/application-client.xml", dd("application-client", "J2EE Application Client 1.3", "<display-name>Client</display-name>"));
    }

    /**
     * Writes app.ear holding hello.war and client.jar, declared as a web module with context root
     * hello and a java module. Each call rewrites the same file.
     */
    static String ear() throws Exception
    {
        return file("app.ear", archive(null, "META-INF/application.xml", dd("application", "J2EE Application 1.3", "<display-name>App</display-name>"
            + "<module><web><web-uri>hello.war</web-uri><context-root>hello</context-root></web></module>"
            + "<module><java>client.jar</java></module>"), "hello.war", war(), "client.jar", client()));
    }

    static ServerProcess.Result ok(ServerProcess.Result r)
    {
        // Puts the whole result into the failure message, so a failing command shows its output;
        // returns r so calls can be chained.
        assertEquals(r.toString(), 0, r.status);
        return r;
    }

    /** The entries of a folder of a webbase (its location as AGC names it). */
    static MetaData list(String db, String folder) throws Exception
    {
        return g_server.list(db, folder);
    }

    static String typeOf(MetaData list, String name)
    {
        // Looks the entry up by its Name value. A missing entry gives null, which the undeploy
        // checks use to show that something was removed.
        MetaData entry = list.findChild(null, "Name", name);
        // The full Content-Type string is kept, so it must equal deployed(…) exactly.
        return entry == null ? null : entry.getStringValue("Content-Type", null);
    }

    static String deployed(String subtype)
    {
        // The deployed-object content type with its subtype set to the archive kind, for example
        // "WAR" or "EAR", in the form the deploy commands store it.
        return ContentType.setSubtype(ContentType.STR_AG_DEPLOYED_OBJ, subtype);
    }

    /** Runs an older deploy command as its own main does (server first, no command name), as the administrator; its exit status. */
    static int older(AgoCommandProcessorFactory command, String... args) throws Exception
    {
        // Appends the administrator's -U and -P after the caller's arguments. For example url,
        // "sales", war, "-f", plan becomes those five followed by -U admin -P password.
        String[] all = Arrays.copyOf(args, args.length + 4);
        System.arraycopy(new String[] { "-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD }, 0, all, args.length, 4);
        // An anonymous subclass is needed so go can be reached with this command's processor; the
        // deployer runs inside this JVM and its status is returned to the test rather than ending
        // the process.
        return new AgoCommandLineProcessor() {
            int run(String[] a) throws Exception { return go(command.getCommandProcessor(), a); }
        }.run(all);
    }

    /** An entry of an archive stored in the sales webbase, as text. */
    static String stored(String path, String entry) throws Exception
    {
        // Uses the JDK's own HTTP client with Basic credentials built here, so the request does
        // not depend on URL handlers the tool may install in this JVM.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + g_server.server() + "/sales/" + path))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((ServerProcess.ADMIN + ":" + ServerProcess.PASSWORD).getBytes())).build();
        byte[] body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray()).body();
        // Reads the response body as a jar and returns the first entry with that exact name,
        // decoded as UTF-8; null when no entry has that name.
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(body))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                if (e.getName().equals(entry))
                    return new String(in.readAllBytes(), "UTF-8");
        }
        return null;
    }

    @Test
    public void aWarIsStoredListedRefusedAgainWithoutOverwriteAndUndeployed() throws Exception
    {
        // The plan sets warJarName hello.war, and the object created from it is expected under the
        // name hello_war.
        String war = file("hello.war", war()), plan = plan("war", WEB);
        ok(g_server.admin("DeployWAR", "sales", war, "-f", plan));
        // The object name replaces the archive's dot with an underscore, hello.war becoming
        // hello_war, and its contents jar sits in the folder hello_war_WAR/ of the jars tree.
        assertEquals(deployed("WAR"), typeOf(list("sales", AGC.getJarObjectsPath()), "hello_war"));
        assertEquals("application/x-jar-file", typeOf(list("sales", AGC.getJarsPath() + "hello_war_WAR/"), "hello-contents.jar"));
        // Deploying the same war again without -o must fail, while the same call with -o must
        // succeed, which shows that -o is what allows replacing the earlier deploy.
        assertNotEquals(0, g_server.admin("DeployWAR", "sales", war, "-f", plan).status);
        ok(g_server.admin("DeployWAR", "sales", war, "-f", plan, "-o"));

        ok(g_server.admin("Undeploy", "sales", "hello_war"));
        // Undeploy must remove both the deployed object and the hello_war_WAR folder of its stored
        // jars.
        assertNull(typeOf(list("sales", AGC.getJarObjectsPath()), "hello_war"));
        assertNull(typeOf(list("sales", AGC.getJarsPath()), "hello_war_WAR"));
    }

    @Test
    public void anEarWithAWebAndAClientModuleIsDeployedAndUndeployed() throws Exception
    {
        // The EAR plan carries one web module, configured exactly as the single-war test, and one
        // client module named client.jar.
        ok(g_server.admin("DeployEAR", "sales", ear(), "-f", plan("ear", "<earJarName>app.ear</earJarName><moduleList><module><warJar>" + WEB
            + "</warJar></module><module><carJar><carJarName>client.jar</carJarName></carJar></module></moduleList>")));
        MetaData jars = list("sales", AGC.getJarObjectsPath());
        // The EAR object is app_ear, its client module is listed at the top level as client.jar,
        // and its web module sits in the app_ear_modules/ subfolder as hello_war.
        assertEquals(deployed("EAR"), typeOf(jars, "app_ear"));
        assertEquals(deployed("CAR"), typeOf(jars, "client.jar"));
        assertEquals(deployed("WAR"), typeOf(list("sales", AGC.getJarObjectsPath() + "app_ear_modules/"), "hello_war"));

        // UndeployEAR must clear the EAR object and the app_ear_modules folder, both among jar
        // objects and among stored jars.
        ok(g_server.admin("UndeployEAR", "sales", "app_ear"));
        jars = list("sales", AGC.getJarObjectsPath());
        assertNull(typeOf(jars, "app_ear"));
        assertNull(typeOf(jars, "app_ear_modules"));
        assertNull(typeOf(list("sales", AGC.getJarsPath()), "app_ear_modules"));
    }

    @Test
    public void anEarWithAnOlderPlanDeploysItsModulesOneByOne() throws Exception
    {
        // Same modules as the EAR test, but written in the older plan format with a SYSTEM
        // DOCTYPE.
        String plan = olderPlan("ear", "<earJarName>app.ear</earJarName><moduleList><module><warJar>" + WEB
            + "</warJar></module><module><carJar><carJarName>client.jar</carJarName></carJar></module></moduleList>");
        // the tool's main reruns DeployEAR as DeployEAR12 for this plan
        assertEquals(31294, g_server.admin("DeployEAR", "sales", ear(), "-f", plan).status);
        // DeployEAR12 accepts the older plan directly.
        ok(g_server.admin("DeployEAR12", "sales", ear(), "-f", plan));
        MetaData jars = list("sales", AGC.getJarObjectsPath());
        // This path names objects differently: the EAR keeps its dot as app.ear, and each module
        // is prefixed with the EAR's base name and three underscores, as in app___hello.war.
        assertEquals(deployed("EAR"), typeOf(jars, "app.ear"));
        assertEquals(deployed("WAR"), typeOf(jars, "app___hello.war"));
        assertEquals(deployed("CAR"), typeOf(jars, "app___client.jar"));
    }

    @Test
    public void aRarIsDeployedAndUndeployed() throws Exception
    {
        // A connector 1.0 descriptor with every element a full ra.xml needs, plus an inner jar
        // demo-ra.jar holding a one-byte placeholder entry named demo/MCF.class.
        String rar = file("demo.rar", archive(null, "META-INF/ra.xml", dd("connector", "Connector 1.0", "<display-name>Demo</display-name><vendor-name>x</vendor-name><spec-version>1.0</spec-version>"
            + "<eis-type>x</eis-type><version>1.0</version><resourceadapter><managedconnectionfactory-class>demo.MCF</managedconnectionfactory-class>"
            + "<connectionfactory-interface>javax.sql.DataSource</connectionfactory-interface><connectionfactory-impl-class>demo.CF</connectionfactory-impl-class>"
            + "<connection-interface>java.sql.Connection</connection-interface><connection-impl-class>demo.C</connection-impl-class>"
            + "<transaction-support>NoTransaction</transaction-support><reauthentication-support>false</reauthentication-support></resourceadapter>"), "demo-ra.jar", archive(null, "demo/MCF.class", new byte[] { 1 })));
        ok(g_server.admin("DeployRAR", "sales", rar, "-f", plan("rar", "<rarJarName>demo.rar</rarJarName>")));
        assertEquals(deployed("RAR"), typeOf(list("sales", AGC.getJarObjectsPath()), "demo.rar"));
        // The inner jar is stored under a name built as "rar_", the RAR's base name, "-", and the
        // jar's name: demo.rar with demo-ra.jar gives rar_demo-demo-ra.jar.
        assertEquals("application/x-jar-file", typeOf(list("sales", AGC.getJarsPath()), "rar_demo-demo-ra.jar"));

        // UndeployRAR takes the RAR's own name, dot included, and must remove both the object and
        // the stored inner jar.
        ok(g_server.admin("UndeployRAR", "sales", "demo.rar"));
        assertNull(typeOf(list("sales", AGC.getJarObjectsPath()), "demo.rar"));
        assertNull(typeOf(list("sales", AGC.getJarsPath()), "rar_demo-demo-ra.jar"));
    }

    @Test
    public void aRarPlanMayLeaveOutAPoolsUserPasswordAndXa() throws Exception
    {
        // This ra.xml has no DOCTYPE and leaves out most connector elements. The plan's pool gives
        // only poolName, without user, password or XA settings, and the deploy must still succeed
        // with -x.
        String rar = file("pool.rar", archive(null, "META-INF/ra.xml", "<connector><display-name>Pool</display-name><resourceadapter><managedconnectionfactory-class>demo.MCF</managedconnectionfactory-class>"
            + "<transaction-support>NoTransaction</transaction-support></resourceadapter></connector>", "pool-ra.jar", archive(null, "demo/MCF.class", new byte[] { 1 })));
        ok(g_server.admin("DeployRAR", "sales", rar, "-x", "-f", plan("rar", "<rarJarName>pool.rar</rarJarName><connectionPoolList><connectionPool><poolName>p1</poolName></connectionPool></connectionPoolList>")));
        assertEquals(deployed("RAR"), typeOf(list("sales", AGC.getJarObjectsPath()), "pool.rar"));
    }

    @Test
    public void aClientJarIsDeployed() throws Exception
    {
        // The client jar is written under car/, and both the deployed CAR object and the stored
        // jar keep the name client.jar.
        ok(g_server.admin("DeployCAR", "sales", file("car/client.jar", client()), "-f", plan("car", "<carJarName>client.jar</carJarName>")));
        assertEquals(deployed("CAR"), typeOf(list("sales", AGC.getJarObjectsPath()), "client.jar"));
        assertEquals("application/x-jar-file", typeOf(list("sales", AGC.getJarsPath()), "client.jar"));
    }

    @Test
    public void theOlderWarDeployerFailsWhenAJspDoesNotCompile() throws Exception
    {
        // The JSP expression ends in a dangling +, so the page cannot compile.
        String war = file("older/bad.war", archive(null, "WEB-INF/web.xml", dd("web-app", "Web Application 2.3", "<display-name>Bad</display-name>"), "bad.jsp", "<%= 1 + %>"));
        // The older WAR deployer runs in-process, takes the server URL first, and must exit with
        // status 1.
        assertEquals(1, older(new AgWARDeployer(), "http://" + g_server.server(), "sales", war, "-f",
            olderPlan("war", "<isEnabled>true</isEnabled><urls><el>bad</el></urls><warJarName>bad.war</warJarName>")));
        // A failed compile must leave no deployed object behind.
        assertNull(typeOf(list("sales", AGC.getJarObjectsPath()), "bad_war"));
    }

    @Test
    public void aJspWhoseNameStartsWithADigitCompilesInBothWarDeployers() throws Exception
    {
        // A Java identifier cannot start with a digit, so a page named 404.jsp checks that each
        // deployer still compiles it. The same war bytes go to both deployers under different
        // names.
        byte[] war = archive(null, "WEB-INF/web.xml", dd("web-app", "Web Application 2.3", "<display-name>Err</display-name>"), "404.jsp", "<%= 1 + 1 %>");
        ok(g_server.admin("DeployWAR", "sales", file("err.war", war), "-f", plan("war", "<isEnabled>true</isEnabled><urls><el>err</el></urls><warJarName>err.war</warJarName>")));
        assertEquals(0, older(new AgWARDeployer(), "http://" + g_server.server(), "sales", file("older/olderr.war", war), "-f",
            olderPlan("war", "<isEnabled>true</isEnabled><urls><el>olderr</el></urls><warJarName>olderr.war</warJarName>")));
    }

    @Test
    public void theOlderClientDeployerTakesAnAlternateDescriptorOrElseTheMainClassAlone() throws Exception
    {
        // The alternate descriptor has the display name Other, which differs from the Client name
        // inside the jar, so the stored descriptor shows which of the two was used.
        String alt = file("older/alt.xml", dd("application-client", "J2EE Application Client 1.3", "<display-name>Other</display-name>").getBytes("UTF-8"));
        assertEquals(0, older(new AgCARDeployer(), "http://" + g_server.server(), "sales", file("older/other.jar", client()),
            "-f", plan("car", "<carJarName>other.jar</carJarName>"), "-a", alt));
        // The stored jar is named after the archive without .jar, so other.jar is read back from
        // the jars path plus "other".
        assertTrue(stored(AGC.getJarsPath() + "other", "META-INF/runtime-descriptor.xml").contains("<display-name>Other</display-name>"));

        // a client jar without a descriptor gets one that holds its main class
        assertEquals(0, older(new AgCARDeployer(), "http://" + g_server.server(), "sales", file("older/plain.jar", archive("demo.Client", "demo/readme.txt", "x")),
            "-f", plan("car", "<carJarName>plain.jar</carJarName>")));
        // The plain jar holds only a readme and a manifest Main-Class, so the descriptor stored
        // for it must name demo.Client.
        assertTrue(stored(AGC.getJarsPath() + "plain", "META-INF/runtime-descriptor.xml").contains("<main-class>demo.Client</main-class>"));
    }

    @Test
    public void buildWarDeploysTheWarThatItBuildsThroughItsOwnPlan() throws Exception
    {
        // The project folder holds one JSP and nothing else, written before BuildWAR runs; the
        // built war is named proj.war.
        File proj = new File(g_dir, "proj");
        file("proj/two.jsp", "<%= 1 + 1 %>".getBytes("UTF-8"));
        ok(g_server.admin("BuildWAR", "sales", proj.getPath(), "-d", "-u", "proj", "-n", new File(g_dir, "proj.war").getPath()));
        // The deployed object is named after proj.war as proj_war, in the same way a directly
        // deployed war is named.
        assertEquals(deployed("WAR"), typeOf(list("sales", AGC.getJarObjectsPath()), "proj_war"));
    }

    @Test
    public void quickDeployRefusesAnEjbJarWithoutACompletedDeployment() throws Exception
    {
        // Runs QuickDeployEJB through agcmd with an older EJB plan naming beans.jar; the command's
        // status is not checked here.
        ServerProcess.Result r = ServerProcess.agcmd("QuickDeployEJB", "http://" + g_server.server(), "sales", "-f", olderPlan("ejb", "<ejbJarName>beans.jar</ejbJarName>"
            + "<isEnabled>true</isEnabled><beansList><session><beanJNDIName>ejb/Hello</beanJNDIName><bean><beanName>Hello</beanName></bean></session></beansList>"),
            "-d", "beans", "-j", "beans.jar", "-r", "beans-remote.jar", "-U", ServerProcess.ADMIN, "-P", ServerProcess.PASSWORD);
        // The output must name the jar-object location that the beans object would take.
        assertTrue(r.output, r.output.contains(AGC.getJarObjectsPath() + "beans"));
        // Nothing may be stored there.
        assertNull(typeOf(list("sales", AGC.getJarObjectsPath()), "beans"));
    }

    @Test
    public void theHarnessDeploysAnEarToTheWebmasterAndUndeploysIt() throws Exception
    {
        // The harness is configured only through system properties: its root comes from SS_ROOT,
        // its TEMP is a folder under this class's temp folder, and both deployment host properties
        // point at the test server.
        System.setProperty("com.syrorio.cts.root", System.getProperty("SS_ROOT"));
        System.setProperty("TEMP", new File(g_dir, "cts").getPath());
        System.setProperty("deployment_host", g_server.server());
        System.setProperty("deployment_host.1", g_server.server());
        // The same EAR bytes are copied as ctsapp.ear, so its object is expected as ctsapp_ear and
        // cannot clash with the app_ear of the other tests.
        String ear = file("cts/ctsapp.ear", Files.readAllBytes(new File(ear()).toPath()));
        // The runtime file maps the web module to context root /cts and names the client module.
        String runtime = file("runtime.xml", "<runtime><web name=\"hello.war\" context-root=\"/cts\"/><app-client name=\"client.jar\"/></runtime>".getBytes("UTF-8"));
        Harness.main(new String[] { "deploy", ear, runtime });
        // The harness deploys into the webmaster webbase, not sales, so the checks look there.
        assertEquals(deployed("EAR"), typeOf(list("webmaster", AGC.getJarObjectsPath()), "ctsapp_ear"));
        Harness.main(new String[] { "undeploy", ear });
        assertNull(typeOf(list("webmaster", AGC.getJarObjectsPath()), "ctsapp_ear"));
    }

    /** A name service with nothing bound stands in for the JMS server, so the plan stops at the factory lookup, which names the URL it tried. */
    @Test
    public void aQueueBeansOwnFactoryIsLookedUpAsAQueueFactory() throws Exception
    {
        // With org.omg.CORBA.ORBClass set, ORB.init creates the jbroker ORB rather than the JDK's
        // default one.
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        int port;
        // Asks the system for a port that is free, then closes the socket so the ORB can listen on
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        props.put("ORBHost", "localhost");
        props.put("ORBPort", String.valueOf(port));
        ORB orb = ORB.init((String[]) null, props);
        ((InitialReferencesService) orb.resolve_initial_references("InitialReferencesService")).bind("NameService", new NamingContextImpl(orb), false);
        // The deployer's JMS lookup is pointed at the ORB just started on this host and port.
        System.setProperty("deployment_host", "localhost");
        System.setProperty("com.syrorio.cts.jms.port", String.valueOf(port));
        // One message-driven bean whose destination type is javax.jms.Queue; the runtime file
        // gives it jms/OrderFactory as its connection factory.
        String jar = file("cts/orders.jar", archive(null, "META-INF/ejb-jar.xml", "<ejb-jar><enterprise-beans><message-driven><ejb-name>OrderListener</ejb-name>"
            + "<message-driven-destination><destination-type>javax.jms.Queue</destination-type></message-driven-destination></message-driven></enterprise-beans></ejb-jar>"));
        String runtime = file("mdbruntime.xml", ("<runtime><ejb-jar name=\"Orders\" module=\"orders.jar\"><ejb name=\"OrderListener\" jndi=\"OrderQueue\""
            + " mdb-connection-factory=\"jms/OrderFactory\"/></ejb-jar></runtime>").getBytes("UTF-8"));
        // The deployer targets the webmaster webbase; the second constructor argument is null.
        CTSEJBDeployer deployer = new CTSEJBDeployer(WebBase.fromURL(new URL("http://" + g_server.server() + "/webmaster")), null);
        deployer.init(new DeploymentInfo(jar, new String[] { runtime }));
        try {
            // getDeploymentPlan must fail with AgoDeploymentException. Its message must contain
            // /queue/xaConnectionFactory, the queue factory name that was looked up.
            Exception e = assertThrows(AgoDeploymentException.class, deployer::getDeploymentPlan);
            assertTrue(e.getMessage(), e.getMessage().contains("/queue/xaConnectionFactory"));
        } finally {
            // Stops the ORB even when an assertion fails, without waiting for requests in
            // progress, so its listener does not outlive this test.
            orb.shutdown(false);
        }
    }
}
