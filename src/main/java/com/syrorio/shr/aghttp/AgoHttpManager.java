package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.ByteBuffer;
import com.syrorio.shr.http.HttpRequestMessage;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs the requests of the client stack: keeps one AgoHttpServer for each
 * server, the header fields sent with every request, and reads the proxy
 * from the standard system properties (http.proxyHost, http.proxyPort,
 * https.proxyHost, https.proxyPort, http.nonProxyHosts).
 */
public class AgoHttpManager
{
	private static final AgoHttpManager s_manager = new AgoHttpManager();

	private Hashtable m_servers = new Hashtable();
	private Hashtable m_globalHeaders = new Hashtable();

	public static AgoHttpManager getManager()
	{
		return s_manager;
	}

	public AgoHttpRequest createRequest()
	{
		return new AgoHttpRequest(this);
	}

	public void setGlobalHeader(String key, String value)
	{
		if (value == null)
			m_globalHeaders.remove(key);
		else
			m_globalHeaders.put(key, value);
	}

	public String getGlobalHeader(String key)
	{
		return (String)m_globalHeaders.get(key);
	}

	Enumeration getGlobalHeaderNames()
	{
		return m_globalHeaders.keys();
	}

	/** The HTTP proxy, or null. */
	public URL getProxyURL()
	{
		return getProxyURL(false, null);
	}

	private URL getProxyURL(boolean https, String host)
	{
		String prefix = https ? "https" : "http";
		String proxyHost = System.getProperty(prefix + ".proxyHost");
		if (proxyHost == null || proxyHost.length() == 0)
			return null;
		if (host != null && isNonProxyHost(host))
			return null;
		String proxyPort = System.getProperty(prefix + ".proxyPort", https ? "443" : "80");
		try
		{
			return new URL("http", proxyHost, Integer.parseInt(proxyPort.trim()), "/");
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/** Matches http.nonProxyHosts: names separated by '|', '*' at either end as a wildcard. */
	private static boolean isNonProxyHost(String host)
	{
		String list = System.getProperty("http.nonProxyHosts");
		if (list == null)
			return false;
		host = host.toLowerCase();
		String[] patterns = list.toLowerCase().split("\\|");
		for (int i = 0; i < patterns.length; i++)
		{
			String p = patterns[i].trim();
			if (p.length() == 0)
				continue;
			if (p.equals(host) || (p.startsWith("*") && host.endsWith(p.substring(1)))
				|| (p.endsWith("*") && host.startsWith(p.substring(0, p.length() - 1))))
				return true;
		}
		return false;
	}

	/** The server that a request goes to. */
	public synchronized AgoHttpServer getServerForRequest(HttpRequestMessage request, boolean isHttps)
	{
		URL url = request.getURL();
		int port = url.getPort();
		if (port == -1)
			port = isHttps ? 443 : 80;
		URL proxy = getProxyURL(isHttps, url.getHost());
		String key = (isHttps ? "https://" : "http://") + url.getHost().toLowerCase() + ":" + port
			+ ((proxy != null) ? " via " + proxy : "");
		AgoHttpServer server = (AgoHttpServer)m_servers.get(key);
		if (server == null)
		{
			server = new AgoHttpServer(url.getHost(), port, isHttps, proxy);
			m_servers.put(key, server);
		}
		return server;
	}

	/**
	 * Sends a request with its body (or null) and reads the head of the reply.
	 * A request on a kept-alive connection that the server has closed meanwhile
	 * is sent once more on a new connection.
	 */
	public AgoHttpReply runRequest(AgoHttpRequest request, boolean isHttps, ByteBuffer body) throws IOException, AgoHttpException
	{
		AgoHttpServer server = getServerForRequest(request, isHttps);
		for (int attempt = 0; ; attempt++)
		{
			AgoHttpConnection conn = server.getConnection();
			boolean fresh = !conn.wasUsedBefore();
			try
			{
				return conn.sendRequest(request, body);
			}
			catch (IOException e)
			{
				conn.release(false);
				if (fresh || attempt > 0)
					throw e;
			}
			catch (AgoHttpException e)
			{
				conn.release(false);
				throw e;
			}
		}
	}
}
