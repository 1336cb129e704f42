/*
 * Drives the library's http and https handlers against JDK HttpServer instances on the loopback
 * address. Before each test, start installs four contexts: an echo of method and body, a chunked
 * reply, a relative redirect to the echo, and a Basic authentication check. Each test opens its
 * connections through open and reads them with body. It then asserts on status codes, bodies,
 * recorded client ports, the URIs a proxy saw and login prompt counts. Several tests change
 * JVM-wide state, such as system properties and the static login and notify hooks, and undo it in
 * finally blocks or in stop.
 */
package com.syrorio.shr.aghttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.rt.util.StreamHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The client stack against a JDK HttpServer on this machine, through the URL handlers of
 * AgoURLStreamHandlerFactory.
 */
public class AgoHttpURLConnectionTest
{
	private HttpServer server;
	private String base;
	/**
	 * Holds the remote port of each request to /echo and /chunked in arrival order; equal ports
	 * show that two requests shared one TCP connection.
	 */
	private final List<Integer> clientPorts = new ArrayList<>();

	/**
	 * A response length of 0 makes HttpServer use chunked encoding and -1 means no body, so an
	 * empty body is sent with -1 and any other body with its byte count, for example 7 for
	 * "welcome".
	 */
	private static void reply(HttpExchange ex, int status, String body, boolean chunked) throws IOException
	{
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, chunked ? 0 : (b.length == 0 ? -1 : b.length));
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	@Before
	public void start() throws IOException
	{
		// Port 0 lets the system pick a free port, so base is built from the bound address only
		// after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Replies with the method, a space and the request body, so a GET without a body answers
		// "GET " with a trailing space.
		server.createContext("/echo", ex -> {
			clientPorts.add(ex.getRemoteAddress().getPort());
			reply(ex, 200, ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), false);
		});
		server.createContext("/chunked", ex -> {
			clientPorts.add(ex.getRemoteAddress().getPort());
			reply(ex, 200, "a chunked body", true);
		});
		// The Location is relative, so the client has to resolve it against the request URL.
		server.createContext("/redirect", ex -> {
			ex.getResponseHeaders().add("Location", "/echo");
			reply(ex, 302, "", false);
		});
		server.createContext("/secure", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Only Basic with the Base64 of the fixed user and password pair is accepted; anything
			// else gets 401 with the realm tests, which reaches the login prompt.
			String good = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(StandardCharsets.UTF_8));
			if (good.equals(auth))
				reply(ex, 200, "welcome", false);
			else
			{
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"tests\"");
				reply(ex, 401, "<html>denied</html>", false);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop()
	{
		server.stop(0);
		// The login is static on the factory, so it is reset here to keep a later test from being
		// answered by this test's Login.
		AgoURLStreamHandlerFactory.setUserLogin(null);
	}

	private static HttpURLConnection open(String spec) throws IOException
	{
		// Passing the handler explicitly makes the connection come from the factory's http handler
		// instead of the one the JVM would pick for the scheme.
		return (HttpURLConnection)new URL(null, spec, AgoURLStreamHandlerFactory.getURLStreamHandler("http")).openConnection();
	}

	/**
	 * Reads the whole response as a string and closes the stream in finally, even when reading
	 * throws.
	 */
	private static String body(HttpURLConnection c) throws IOException
	{
		InputStream in = c.getInputStream();
		try
		{
			return StreamHelper.getString(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Output is enabled and the body is written only when data is given; the echo then returns the
	 * method and that body.
	 */
	private String send(String method, String data) throws IOException
	{
		HttpURLConnection c = open(base + "/echo");
		c.setRequestMethod(method);
		if (data != null)
		{
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(data.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		assertEquals(200, c.getResponseCode());
		return body(c);
	}

	@Test
	public void methodsSendTheirBodies() throws IOException
	{
		assertEquals("GET ", send("GET", null));
		assertEquals("PUT hello", send("PUT", "hello"));
		assertEquals("POST a=1", send("POST", "a=1"));
		assertEquals("DELETE ", send("DELETE", null));
	}

	@Test
	public void chunkedAndFixedLengthRepliesShareAKeptAliveConnection() throws IOException
	{
		assertEquals("a chunked body", body(open(base + "/chunked")));
		assertEquals("GET ", body(open(base + "/echo")));
		// Both requests must come from the same client port, so the second reused the socket after
		// a chunked body had been read to its end.
		assertEquals(2, clientPorts.size());
		assertEquals(clientPorts.get(0), clientPorts.get(1));
	}

	@Test
	public void redirectsAreFollowedUnlessTurnedOff() throws IOException
	{
		HttpURLConnection c = open(base + "/redirect");
		// getResponseCode follows the 302 to /echo, and getURL then reports the final address
		// rather than the one opened.
		assertEquals(200, c.getResponseCode());
		assertEquals("GET ", body(c));
		assertEquals(base + "/echo", c.getURL().toString());

		c = open(base + "/redirect");
		// With following turned off, the raw 302 and its relative Location are exposed; the test
		// expects the lower-case header name to find it.
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		assertEquals("/echo", c.getHeaderField("location"));
	}

	@Test
	public void requestsGoThroughTheProxyOfTheSystemProperties() throws IOException
	{
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		List<String> seen = new ArrayList<>();
		proxy.createContext("/", ex -> {
			seen.add(ex.getRequestURI().toString());
			reply(ex, 200, "proxied", false);
		});
		proxy.start();
		// The proxy is taken from the standard http.proxyHost and http.proxyPort properties; a
		// host under .invalid cannot resolve, so a reply can only come through the proxy.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		try
		{
			HttpURLConnection c = open("http://server.invalid:8080/page?x=1");
			assertEquals("proxied", body(c));
			assertTrue(c.usingProxy());
			// A proxied request carries the absolute URI, query included, in its request line, and
			// the proxy sees that as the request URI.
			assertEquals("[http://server.invalid:8080/page?x=1]", seen.toString());
		}
		finally
		{
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}

	/** Answers with the given password and counts the prompts. */
	private static class Login implements AgiUserLogin
	{
		String password;
		/**
		 * Counts the calls to prompt, so a test can tell whether stored credentials were reused.
		 */
		int prompts;
		String realm;

		Login(String password)
		{
			this.password = password;
		}

		/**
		 * Records each call and its realm; with no password it returns null, which the cancel test
		 * relies on.
		 */
		public AgoUserLoginInfo prompt(String addr, String realm, String username, boolean forceDialog)
		{
			prompts++;
			this.realm = realm;
			return (password == null) ? null : new AgoUserLoginInfo("user", password);
		}
	}

	@Test
	public void anUnauthorizedRequestIsRetriedWithTheCredentialsOfTheLogin() throws IOException
	{
		Login login = new Login("secret");
		AgoURLStreamHandlerFactory.setUserLogin(login);
		List<String> notified = new ArrayList<>();
		// The notify hook is static and receives the user name after a successful login, so it is
		// cleared in finally.
		AgoHttpURLConnection.setLoginNotify((url, user) -> notified.add(user));
		try
		{
			HttpURLConnection c = open(base + "/secure");
			assertEquals(200, c.getResponseCode());
			assertEquals("welcome", body(c));
			assertEquals("tests", login.realm);
			assertEquals("[user]", notified.toString());
			// the credentials are kept for the server
			assertEquals("welcome", body(open(base + "/secure")));
			// A single prompt across both requests shows that the second request was served with
			// the stored credentials and did not ask the login again.
			assertEquals(1, login.prompts);
		}
		finally
		{
			AgoHttpURLConnection.setLoginNotify(null);
		}
	}

	@Test
	public void aCancelledLoginEndsInTheLoginCancelledException() throws IOException
	{
		// A login that answers null is expected to make connect throw AgoLoginCancelledException,
		// which userCancelled recognises, while getInputStream reports the same cancel as
		// AgoLoginCancelledRuntimeException.
		AgoURLStreamHandlerFactory.setUserLogin(new Login(null));
		AgoHttpURLConnection c = (AgoHttpURLConnection)open(base + "/secure");
		try
		{
			c.connect();
			fail();
		}
		catch (AgoLoginCancelledException e)
		{
			assertTrue(AgoHttpURLConnection.userCancelled(e));
		}
		try
		{
			open(base + "/secure").getInputStream();
			fail();
		}
		catch (AgoLoginCancelledRuntimeException e)
		{
		}
	}

	@Test
	public void wrongCredentialsStopAfterTheRetryLimit() throws IOException
	{
		// Every attempt returns the same wrong password, so the server keeps answering 401; after
		// 4 prompts the connection is expected to give up with an IOException naming the
		// authentication limit.
		Login login = new Login("wrong");
		AgoURLStreamHandlerFactory.setUserLogin(login);
		try
		{
			open(base + "/secure").connect();
			fail();
		}
		catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("maximum number of authentication requests"));
		}
		assertEquals(4, login.prompts);
	}

	@Test
	public void httpsReachesAServerWithASelfSignedCertificateOnlyWhenCheckingIsOff() throws Exception
	{
		// Makes a throw-away RSA key pair with the JDK's keytool in a temporary PKCS12 store; the
		// merged output is drained before waitFor so the process cannot block on a full pipe.
		File dir = Files.createTempDirectory("https").toFile();
		File store = new File(dir, "server.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server",
			"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
			"-keystore", store.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source take the JDK defaults; the server only
		// needs its key managers.
		ctx.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx));
		https.createContext("/", ex -> reply(ex, 200, "secret page", false));
		https.start();
		// The URL uses localhost, which matches the CN the certificate was made with.
		String spec = "https://localhost:" + https.getAddress().getPort() + "/";
		try
		{
			HttpURLConnection c = (HttpURLConnection)new URL(null, spec, AgoURLStreamHandlerFactory.getURLStreamHandler("https")).openConnection();
			try
			{
				// With default checking, the self-signed certificate is refused and the refusal is
				// reported as AgoConnectionException.
				c.getResponseCode();
				fail("an unknown self-signed certificate is refused");
			}
			catch (AgoConnectionException e)
			{
			}
			// The property is set before a fresh connection is opened, and is expected to turn the
			// certificate check off; it is cleared in finally because it is JVM-wide.
			System.setProperty("sssw.ssl.nocacheck", "true");
			c = (HttpURLConnection)new URL(null, spec, AgoURLStreamHandlerFactory.getURLStreamHandler("https")).openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("secret page", body(c));
		}
		finally
		{
			System.clearProperty("sssw.ssl.nocacheck");
			https.stop(0);
		}
	}
}
