/*
 * Runs server commands against a loopback HttpServer that challenges for basic credentials and
 * records each authenticated request. The server echoes version values and, for console
 * redirection, connects back to the tool and writes a line. Printed output is captured for each
 * test. run is shared with PvPrefsTest and goes through go, so the JVM is not exited.
 */
package com.syrorio.des.impl.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerCommandTest {

	private HttpServer m_server;
	private final Vector m_requests = new Vector();
	private PrintStream m_saved;
	private ByteArrayOutputStream m_out;

	/** A server that asks for basic credentials and records each request that brings them. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which url reads back.
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		m_server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				// Only challenged requests go unrecorded, so every entry in m_requests carries the
				// Authorization header.
				exchange.sendResponseHeaders(401, -1);
			} else {
				String uri = exchange.getRequestURI().toString();
				m_requests.addElement(exchange.getRequestMethod() + " " + uri + " " + auth);
				if (uri.contains("action=redirectio"))
					writeConsole(exchange.getRequestBody());
				// The version exchange gets the client's own version back.
				int v = uri.indexOf("version=");
				// The text after version= is URL-decoded and sent back; a length of -1 sends no
				// body.
				byte[] body = (v < 0) ? new byte[0] : URLDecoder.decode(uri.substring(v + 8), "UTF-8").getBytes();
				exchange.sendResponseHeaders(200, (body.length == 0) ? -1 : body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		m_server.start();
		m_saved = System.out;
		m_out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(m_out, true));
	}

	/** Connects back to the console's announced port and writes the server's output. */
	private static void writeConsole(InputStream request) throws IOException {
		MetaData where;
		try {
			where = MetaDataParser.parseStream(request, null, null);
		} catch (Exception e) {
			throw new IOException(e);
		}
		new Thread(() -> {
			// A separate thread makes the connection so the handler can answer without waiting.
			// Host and Port come from the metadata in the request body; a missing Port gives 0.
			try (Socket s = new Socket(where.getStringValue("Host"), where.getIntValue("Port", 0))) {
				s.getOutputStream().write("server output line\n".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).start();
	}

	@After
	public void stopServer() {
		System.setOut(m_saved);
		m_server.stop(0);
	}

	/** Runs a command line as the tool's main does, short of exiting. */
	static int run(String[] args) throws Exception {
		return new AgoCommandLineProcessor() {
			// go with a null processor takes the command name from the first argument.
			int run(String[] a) throws Exception { return go(null, a); }
		}.run(args);
	}

	private String url() {
		return "127.0.0.1:" + m_server.getAddress().getPort();
	}

	@Test
	public void serverCommandLogsInAndSendsItsRequest() throws Exception {
		run(new String[] { "ClearLog", url(), "-E", "-U", "admin", "-P", "pw" });
		String basic = "Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes("ISO-8859-1"));
		// There are at least two authenticated requests, each ending in the admin:pw basic header,
		// and one of them is the clearLog call.
		assertTrue(m_requests.size() >= 2);
		for (int i = 0; i < m_requests.size(); i++)
			assertTrue(((String)m_requests.elementAt(i)).endsWith(basic));
		assertTrue(m_requests.toString().contains("clearLog"));
	}

	@Test
	public void consoleCopiesTheServersOutputAndRestoresIt() throws Exception {
		assertEquals(0, run(new String[] { "GetConsole", url(), "-U", "admin", "-P", "pw" }));
		assertTrue(m_out.toString().contains("server output line"));
		// The last request restores the console, after the server's line was copied to System.out.
		assertTrue(m_requests.lastElement().toString().contains("action=restore"));
	}

	@Test
	public void missingSwitchGivesUsageBeforeTheCommandsRequest() throws Exception {
		assertEquals(999, run(new String[] { "ClearLog", url(), "-U", "admin", "-P", "pw" }));
		// Without -E the run stops with 999 after one request, before the command sends its own.
		assertEquals(1, m_requests.size());
	}

	@Test
	public void serverThatDoesNotAnswerGivesTheToolsError() throws Exception {
		// Binding to port 0 and closing at once leaves a port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		try {
			run(new String[] { "ClearLog", "127.0.0.1:" + port, "-E" });
			fail("no server");
		} catch (Exception expected) {
			// The failure must surface as an exception that the tool can turn into a message.
			assertNotNull(AgoException.getExceptionMessage(expected));
		}
	}
}
