package com.syrorio.rt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Uploads, server errors and the server session against a JDK HttpServer on this machine:
 * /store/ keeps what is PUT and gives it back; /fail answers 500 with an error page, /busy 503
 * with one sent without a length;
 * /forbidden 403; the administration servlet answers its version.
 */
public class AgoUploadTest
{
	private HttpServer server;
	private String base;
	/**
	 * PUT bodies by request path; filled on the server's thread and read by the test after the
	 * client call has returned.
	 */
	private final Map<String, byte[]> stored = new HashMap<>();
	private final Map<String, String> types = new HashMap<>();

	/**
	 * Sends the status and, when given, the Content-Type; a length of -1 tells HttpServer there is
	 * no body, which holds for empty bodies and for each HEAD request, and HEAD gets headers only.
	 */
	private static void reply(com.sun.net.httpserver.HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			ex.getResponseHeaders().add("Content-Type", type);
		ex.sendResponseHeaders(status, (body.length == 0 || ex.getRequestMethod().equals("HEAD")) ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		if (!ex.getRequestMethod().equals("HEAD"))
			out.write(body);
		out.close();
	}

	@Before
	public void start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// PUT stores the body and type and answers 201 with no body; any other method gets the
		// stored body with its type, or 404 with a small HTML page.
		server.createContext("/store/", ex -> {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("PUT"))
			{
				stored.put(path, ex.getRequestBody().readAllBytes());
				types.put(path, ex.getRequestHeaders().getFirst("Content-Type"));
				reply(ex, 201, null, new byte[0]);
			}
			else if (stored.containsKey(path))
				reply(ex, 200, types.get(path), stored.get(path));
			else
				reply(ex, 404, "text/html", "<html>not found</html>".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/fail", ex -> reply(ex, 500, "text/html",
			"<html><head><title>Error</title></head><body>Deploy failed <A HREF=\"err;1;2\">details</A></body></html>".getBytes(StandardCharsets.UTF_8)));
		server.createContext("/busy", ex -> {
			// A length of 0 makes HttpServer send the body chunked, without a Content-Length
			// header.
			ex.sendResponseHeaders(503, 0);
			ex.getResponseBody().write("<html>Server busy</html>".getBytes(StandardCharsets.UTF_8));
			ex.close();
		});
		server.createContext("/forbidden", ex -> reply(ex, 403, "text/html", "<html>no</html>".getBytes(StandardCharsets.UTF_8)));
		// The administration path answers the current version and a newline when the query asks
		// for getVersion, and an empty body otherwise.
		server.createContext("/" + AGC.getAdministrationPath(), ex -> reply(ex, 200, "text/plain",
			(ex.getRequestURI().getQuery().contains("action=getVersion") ? AgVersionNumber.CUR_VALUE + "\n" : "").getBytes(StandardCharsets.UTF_8)));
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void binaryMetaDataIsUploadedAndReadBack() throws Exception
	{
		MetaData meta = new MetaData();
		meta.setValue("Name", "Orders");
		meta.addChild().setValue("Name", "Line");
		URL url = AgoURLHelper.createAgHttpURL(base + "/store/db/Orders");
		MetaDataStreamer.toURL(meta, url);

		// toURL sends the binary form, so the stored type is MetaBinaryStreamer's MIME type.
		assertEquals(MetaBinaryStreamer.getMimeType(), types.get("/store/db/Orders"));
		byte[] body = stored.get("/store/db/Orders");
		// Reads the first 12 bytes as ISO-8859-1, one char per byte, and expects them to start
		// with the binary format's marker.
		assertTrue(new String(body, 0, 12, StandardCharsets.ISO_8859_1).startsWith("/MetaBinary/"));

		// Reading back from the same URL parses the stored bytes into the name and child set
		// above.
		MetaData back = MetaDataParser.fromURL(url);
		assertEquals("Orders", back.getStringValue("Name"));
		assertEquals("Line", back.getChild(0).getStringValue("Name"));
	}

	@Test
	public void aFailedUploadCarriesTheStatusAndTheErrorPage() throws Exception
	{
		try
		{
			AgoUpload.put(AgoURLHelper.createAgHttpURL(base + "/fail"), new ByteArrayInputStream(new byte[] { 1 }), "text/plain");
			fail();
		}
		catch (AgoHTTPStatusException e)
		{
			assertEquals(500, e.getStatus());
			assertTrue(e.getHTML().contains("Deploy failed"));
			// The link text joins the body text after a space, and its HREF comes back as the
			// second element.
			assertArrayEquals(new String[] { "Deploy failed details", "err;1;2" }, AgoException.getServerErrorHtmlParsed(e));
		}
	}

	@Test
	public void anErrorPageSentWithoutALengthIsKept() throws Exception
	{
		try
		{
			// The 503 page arrives chunked, and the exception still has to carry the whole page.
			AgoUpload.post(AgoURLHelper.createAgHttpURL(base + "/busy"), new ByteArrayInputStream(new byte[] { 1 }), "text/plain", 1);
			fail();
		}
		catch (AgoHTTPStatusException e)
		{
			assertEquals(503, e.getStatus());
			assertEquals("<html>Server busy</html>", e.getHTML());
		}
	}

	@Test
	public void existsTellsFoundFromMissingAndRaisesOtherAnswers() throws Exception
	{
		// Stores a.txt through PUT so that exists has something to find.
		AgoURLHelper.copyToURL("x".getBytes(), AgoURLHelper.createAgHttpURL(base + "/store/a.txt"), "text/plain");
		assertTrue(AgoURLHelper.exists(AgoURLHelper.createAgHttpURL(base + "/store/a.txt")));
		// A 404 answer gives false rather than an exception.
		assertFalse(AgoURLHelper.exists(AgoURLHelper.createAgHttpURL(base + "/store/missing")));
		try
		{
			// A 403 answer raises AgoSecurityException instead of giving false.
			AgoURLHelper.exists(AgoURLHelper.createAgHttpURL(base + "/forbidden"));
			fail();
		}
		catch (AgoSecurityException e)
		{
		}
		try
		{
			// A 404 on reading metadata raises AgoUnrecoverableSystemException carrying the status
			// and the server's page.
			MetaDataParser.fromURL(AgoURLHelper.createAgHttpURL(base + "/store/missing"));
			fail();
		}
		catch (AgoUnrecoverableSystemException e)
		{
			assertEquals(404, e.getStatus());
			assertEquals("<html>not found</html>", e.getHTML());
		}
	}

	@Test
	public void connectOpensASessionThatAnswersWhileTheServerRuns() throws Exception
	{
		URL url = AgoURLHelper.createAgHttpURL(base + "/");
		// A second connect with the same URL returns this same session object, as assertSame below
		// checks.
		AgrServerSession session = AgRuntime.connect(url);
		assertTrue(session.isServerAlive(false));
		assertEquals(url, ((AgrServerSessionHTTP)session).getServerURL());
		assertSame(session, AgRuntime.connect(url));
		// After the server stops, the same session reports the server as not alive.
		server.stop(0);
		assertFalse(session.isServerAlive(false));
		session.close();
	}
}
