/*
 * Deploys a generated EAR through PvEARDeployer.go against a loopback HttpServer and checks the
 * uploads the server sees. deploy writes the EAR with one client module and a deployment plan
 * naming that module. It also points the compile cache's temp directory at a fresh folder and
 * answers each request by its method and path. The tests read the recorded requests to see which
 * files were PUT and whether a refused upload makes go return 1.
 */
package com.syrorio.des.impl.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.FileMessageDisplay;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.shr.util.CompileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DeployEAR12 deploys each module of an older EAR, the client module through its generated plan, then the EAR itself. */
public class PvEARDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    /**
     * Returns an in-memory jar with a Main-Class manifest and one entry holding the given text; it
     * serves as the client module inside the EAR.
     */
    private static byte[] zip(String name, String text) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "demo.Client");
        try (JarOutputStream out = new JarOutputStream(bytes, manifest))
        {
            out.putNextEntry(new ZipEntry(name));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    /** Deploys an EAR with one client module to a server that refuses the PUT ending in refused, and returns go's status. */
    private int deploy(List requests, String refused) throws Exception
    {
        AGC.initFromApplication(null, null, new String[0]);
        File ear = new File(m_dir.getRoot(), "app.ear");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(ear)))
        {
            out.putNextEntry(new ZipEntry("META-INF/application.xml"));
            // application.xml lists client.jar as the EAR's one module.
            out.write("<application><display-name>A</display-name><module><java>client.jar</java></module></application>".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("client.jar"));
            out.write(zip("META-INF/application-client.xml", "<application-client><display-name>C</display-name></application-client>"));
        }
        File plan = new File(m_dir.getRoot(), "plan.xml");
        // The DOCTYPE points by URI at the DTD file under the working directory, and the plan
        // lists client.jar in app.ear's module list.
        Files.write(plan.toPath(), ("<!DOCTYPE earJarOptions SYSTEM '" + new File("DTDs/deploy-ear_1_2.dtd").toURI() + "'>"
            + "<earJarOptions><earJar><earJarName>app.ear</earJarName><moduleList><module><carJar><carJarName>client.jar</carJarName></carJar></module></moduleList></earJar></earJarOptions>").getBytes(StandardCharsets.UTF_8));

        CompileCache.getPreferences().setValue("TempDir", m_dir.newFolder().getPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The body is read in full before answering, so an upload is consumed before its
            // status is sent.
            exchange.getRequestBody().readAllBytes();
            requests.add(request);
            // Only the getVersion request gets a body: the version string 4.0.
            byte[] body = request.contains("action=getVersion") ? "4.0\n".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // missing needs a non-PUT and refuse needs a PUT, so at most one applies. Reads under
            // /Objectstore/ get 404, the refused PUT gets 500, and everything else gets 200.
            boolean missing = !request.startsWith("PUT") && request.contains("/Objectstore/");
            boolean refuse = refused != null && request.startsWith("PUT") && request.endsWith(refused);
            exchange.sendResponseHeaders(refuse ? 500 : missing ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            // Positional 0 is the server URL, 1 is the name db1 and 2 is the EAR path; f carries
            // the parsed plan as metadata.
            AgoArgument[] args = { new AgoArgument(0, AgoArgument.TYPE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()),
                new AgoArgument(1, AgoArgument.TYPE_STRING, "db1"), new AgoArgument(2, AgoArgument.TYPE_STRING, ear.getPath()),
                new AgoArgument("f", AgoArgument.TYPE_METADATA, MetaDataParser.fromFile(plan.getPath())) };
            PvEARDeployer deployer = new PvEARDeployer();
            FileMessageDisplay display = new FileMessageDisplay();
            display.init(m_dir.newFile());
            // Messages go to a file display on a temp file, which is closed in finally even if go
            // throws.
            deployer.init(true, display);
            try
            {
                return deployer.go(args);
            }
            finally
            {
                display.close();
            }
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void deploysTheClientModuleAndTheEar() throws Exception
    {
        // A Vector is used because the server's handler adds to it from another thread.
        List requests = new Vector();
        assertEquals(0, deploy(requests, null));
        // The client module is uploaded under Classes/Jars with a name joining the EAR base name
        // app, three underscores and client.jar; the EAR itself goes under Objectstore/Jars.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> ((String)r).startsWith("PUT ") && ((String)r).endsWith("/Classes/Jars/app___client.jar")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> ((String)r).startsWith("PUT ") && ((String)r).endsWith("/Objectstore/Jars/app.ear")));
    }

    @Test
    public void aFailedModuleOrEarUploadFailsTheDeployment() throws Exception
    {
        List requests = new Vector();
        // Refusing the client module's upload makes go return 1, and no PUT of the EAR follows.
        assertEquals(1, deploy(requests, "/Classes/Jars/app___client.jar"));
        assertFalse(requests.toString(), requests.stream().anyMatch(r -> ((String)r).startsWith("PUT ") && ((String)r).endsWith("/Objectstore/Jars/app.ear")));

        // Refusing the upload of the EAR itself also gives 1.
        assertEquals(1, deploy(new Vector(), "/Objectstore/Jars/app.ear"));
    }
}
