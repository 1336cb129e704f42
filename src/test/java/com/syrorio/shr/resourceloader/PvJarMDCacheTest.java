/*
 * Serves a serialized MetaData for lib.jar from a local HttpServer and checks three things about
 * PvJarMDCache. It fetches the data from the jar objects path below the web base. On a second
 * lookup it sends a conditional request. It reports a jar without metadata as
 * FileNotFoundException. AGC is initialized first, and the expected paths are built from its jar
 * objects path.
 */
package com.syrorio.shr.resourceloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PvJarMDCacheTest
{
	@Test
	public void readsJarMetadataOnceAndThenAsksIfModified() throws Exception
	{
		AGC.initFromApplication(null, null, new String[0]);
		MetaData meta = new MetaData("Jar");
		meta.setValue("Name", "lib.jar");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		MetaDataStreamer.toStream(meta, body);
		final byte[] bytes = body.toByteArray();
		// Records each request as its path, with " since" appended when If-Modified-Since was
		// sent, so the list shows both the order and the kind of each request.
		final List requests = new ArrayList();

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange ex) throws java.io.IOException
			{
				String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
				requests.add(ex.getRequestURI().getPath() + (since != null ? " since" : ""));
				// Only paths ending in /lib.jar exist; a conditional request gets 304 with no
				// body, and a plain one gets 200 with Last-Modified and the streamed bytes.
				if (!ex.getRequestURI().getPath().endsWith("/lib.jar"))
					ex.sendResponseHeaders(404, -1);
				else if (since != null)
					ex.sendResponseHeaders(304, -1);
				else
				{
					ex.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
					ex.sendResponseHeaders(200, bytes.length);
					ex.getResponseBody().write(bytes);
				}
				// Closing the exchange completes the response for the client.
				ex.close();
			}
		});
		server.start();
		try
		{
			URL webbase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/db/");
			assertEquals("lib.jar", PvJarMDCache.getJarMeta(webbase, "lib.jar").getStringValue("Name"));
			// The second lookup gets a 304 and still yields the name, so the value has to come
			// from the copy kept from the first response.
			assertEquals("lib.jar", PvJarMDCache.getJarMeta(webbase, "lib.jar").getStringValue("Name"));
			assertEquals("[/db/" + AGC.getJarObjectsPath() + "lib.jar, /db/" + AGC.getJarObjectsPath() + "lib.jar since]",
				requests.toString());
			try
			{
				PvJarMDCache.getJarMeta(webbase, "none.jar");
				fail("missing jar metadata found");
			}
			catch (FileNotFoundException e)
			{
			}
		}
		finally
		{
			server.stop(0);
		}
	}
}
