package com.syrorio.srv.daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.ContentType;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource commands of the tool against the webbase resource tree of a running server. */
public class ResourceCommandsTest
{
    static ServerProcess g_server;
    static String g_url;

    @BeforeClass
    public static void start() throws Exception
    {
        g_server = ServerProcess.start("-w", "sales", "jdbc:derby:sales", "-w", "hr", "jdbc:derby:hr");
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
        ServerProcess.Result r = ServerProcess.agcmd(all);
        assertEquals(r.toString(), 0, r.status);
        return r;
    }

    /** A request of the JDK's own client as the administrator. */
    static HttpResponse<byte[]> send(String method, String path, String type, byte[] body) throws Exception
    {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(g_url + path)).method(method,
            body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body))
            .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((ServerProcess.ADMIN + ":" + ServerProcess.PASSWORD).getBytes()));
        if (type != null)
            b.header("Content-Type", type);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The entries of a folder (its location under the webbase, as AGC names it). */
    static MetaData list(String db, String folder) throws Exception
    {
        HttpResponse<byte[]> r = send("GET", "/" + db + "/" + folder + "?access-mode=binary", null, null);
        assertEquals(200, r.statusCode());
        MetaData parent = new MetaData();
        MetaDataParser.parseStream(new ByteArrayInputStream(r.body()), parent, null);
        return parent;
    }

    static String typeOf(MetaData list, String name)
    {
        MetaData entry = list.findChild(null, "Name", name);
        return entry == null ? null : ContentType.getBasicType(entry.getStringValue("Content-Type", null));
    }

    @Test
    public void createPackageMakesAPackageInBothTrees() throws Exception
    {
        run("CreatePackage", "sales", "com.acme.util");
        assertEquals(ContentType.STR_AG_PACKAGE, typeOf(list("sales", AGC.getInvokedAgentsPath() + "com/acme/"), "util"));
        assertEquals(ContentType.STR_AG_DIR, typeOf(list("sales", AGC.getClassPath() + "/com/acme/"), "util"));
    }

    @Test
    public void storedObjectAnswersItsBytesAndTypeAndGoes() throws Exception
    {
        String page = "/hr/" + AGC.getPagesPath() + "plain.html";
        assertEquals(404, send("PUT", "/hr/" + AGC.getPagesPath() + "none/plain.html", "text/html", "x".getBytes()).statusCode());
        assertEquals(201, send("PUT", page, "text/html", "<p>x</p>".getBytes()).statusCode());
        HttpResponse<byte[]> r = send("GET", page, null, null);
        assertEquals("<p>x</p>", new String(r.body()));
        assertEquals("text/html", r.headers().firstValue("Content-Type").get());
        assertEquals(200, send("DELETE", page, null, null).statusCode());
        assertEquals(404, send("HEAD", page, null, null).statusCode());
    }
}
