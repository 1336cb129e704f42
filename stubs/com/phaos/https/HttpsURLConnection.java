// Stand-in for the com.phaos toolkit's HttpsURLConnection: an https connection that the toolkit's
// URL handler (com.phaos.https.Handler, found through java.protocol.handler.pkgs=com.phaos) opens;
// the request is handed on to the JDK's java.net.http.HttpClient when the reply is first asked for.
package com.phaos.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

public class HttpsURLConnection extends HttpURLConnection
{
	/**
	 * Redirects are always followed here, except from https to http, and connection timeouts go
	 * unused, where an HttpURLConnection heeds setInstanceFollowRedirects and its timeouts.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

	private ByteArrayOutputStream m_body;
	private HttpResponse<InputStream> m_reply;

	public HttpsURLConnection(URL url)
	{
		super(url);
	}

	public void connect() throws IOException
	{
		if (connected)
			return;
		try
		{
			HttpRequest.Builder b = HttpRequest.newBuilder(url.toURI());
			for (Map.Entry<String, List<String>> e : getRequestProperties().entrySet())
				for (String v : e.getValue())
					b.header(e.getKey(), v);
			String m = (m_body != null && "GET".equals(method)) ? "POST" : method;
			b.method(m, (m_body == null) ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(m_body.toByteArray()));
			m_reply = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
			responseCode = m_reply.statusCode();
			connected = true;
		}
		catch (URISyntaxException e)
		{
			throw new IOException(e.getMessage());
		}
		catch (InterruptedException e)
		{
			throw new IOException("Interrupted");
		}
	}

	public OutputStream getOutputStream() throws IOException
	{
		if (connected)
			throw new IOException("Already connected");
		setDoOutput(true);
		if (m_body == null)
			m_body = new ByteArrayOutputStream();
		return m_body;
	}

	public InputStream getInputStream() throws IOException
	{
		connect();
		return m_reply.body();
	}

	/**
	 * Only lookup by name is overridden, so getHeaderFields() stays empty and getHeaderField(int)
	 * gives null, unlike a live HTTP connection.
	 */
	public String getHeaderField(String name)
	{
		try
		{
			connect();
		}
		catch (IOException e)
		{
			return null;
		}
		return m_reply.headers().firstValue(name).orElse(null);
	}

	public void disconnect()
	{
	}

	public boolean usingProxy()
	{
		return false;
	}
}
