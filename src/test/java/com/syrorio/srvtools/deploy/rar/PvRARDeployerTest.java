/*
 * Builds a RAR containing ra.xml and an inner demo-ra.jar, plus a plan, and points the deployer's
 * cache at the temporary folder. It starts a JDK HttpServer on loopback that records each
 * request's method and URI. PvRARDeployer.go then runs with the server URL, the name demo, the
 * archive, the plan and the x flag. Afterwards the recorded requests must include the
 * administration version query, a PUT of the inner jar and a PUT of the archive under
 * Objectstore/Jars.
 */
package com.syrorio.srvtools.deploy.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.shr.util.CompileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DeployRAR unpacks and reads the archive, then hands its jar and its metadata to a server on this machine. */
public class PvRARDeployerTest
{
    @Rule
    public TemporaryFolder m_dir = new TemporaryFolder();

    private static byte[] zip(String name, byte[] data) throws Exception
    {
        // Builds a one-entry jar in memory, used as the jar nested inside the RAR.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes))
        {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        return bytes.toByteArray();
    }

    @Test
    public void deploysTheAdapterJarAndItsMetaDataToTheServer() throws Exception
    {
        String ra = "<connector><display-name>Demo</display-name><resourceadapter>"
            + "<managedconnectionfactory-class>demo.MCF</managedconnectionfactory-class>"
            + "<transaction-support>NoTransaction</transaction-support></resourceadapter></connector>";
        File rar = m_dir.newFile("demo.rar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(rar)))
        {
            out.putNextEntry(new ZipEntry("META-INF/ra.xml"));
            out.write(ra.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("demo-ra.jar"));
            // The entry name matches the managedconnectionfactory-class named in ra.xml.
            out.write(zip("demo/MCF.class", new byte[] { 1 }));
        }
        File plan = m_dir.newFile("plan.xml");
        java.nio.file.Files.write(plan.toPath(), "<rarJarOptions><rarJar><rarJarName>demo.rar</rarJarName></rarJar></rarJarOptions>".getBytes(StandardCharsets.UTF_8));

        // the deployer's cache directory (preference COMPILER.TempDir, /temp by default)
        CompileCache.getPreferences().setValue("TempDir", m_dir.newFolder("cache").getPath());
        // The handler adds to this list on the server's thread while the test reads it afterwards;
        // Vector's methods are synchronized.
        List requests = new Vector();
        // Port 0 lets the system choose a free port, which is read back from getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // The request body is read fully before the response is sent.
            exchange.getRequestBody().readAllBytes();
            requests.add(request);
            // Only the version query gets a body, 4.0 followed by a newline; every other answer is
            // empty.
            byte[] body = request.contains("action=getVersion") ? "4.0\n".getBytes(StandardCharsets.UTF_8) : new byte[0];
            // Any request other than a PUT that reaches an Objectstore path gets 404, so the
            // deployer finds nothing stored there. All other requests get 200.
            boolean missing = !request.startsWith("PUT") && request.contains("/Objectstore/");
            // A length of -1 tells HttpExchange that no body follows.
            exchange.sendResponseHeaders(missing ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            AgoArgument[] args = { new AgoArgument(0, AgoArgument.TYPE_SERVER, "http://127.0.0.1:" + server.getAddress().getPort()),
                new AgoArgument(1, AgoArgument.TYPE_STRING, "demo"), new AgoArgument(2, AgoArgument.TYPE_FILE, rar),
                new AgoArgument("f", AgoArgument.TYPE_FILE, plan), new AgoArgument("x") };
            // The deployment must return 0.
            assertEquals(0, new PvRARDeployer().go(args));
        }
        finally
        {
            // Stopping the server in finally frees the port even when the deployment throws.
            server.stop(0);
        }
        // The version query goes to the administration path from AGC and carries version=4.0.
        assertTrue(requests.toString(), requests.contains("GET /" + com.syrorio.rt.util.AGC.getAdministrationPath() + "?action=getVersion&version=4.0"));
        // The list is raw, so each element is cast to String; one PUT must end with the inner
        // jar's -ra.jar name.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> ((String)r).startsWith("PUT ") && ((String)r).endsWith("-ra.jar")));
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> ((String)r).startsWith("PUT ") && ((String)r).endsWith("/Objectstore/Jars/demo.rar")));
    }
}
