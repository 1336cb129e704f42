package com.syrorio.rt.util;

import java.net.URL;
import java.net.URLConnection;

/**
 * The transaction of a table data store update over HTTP: the connection to the server and the
 * stream the update rows are written to.
 */
public class TDSConnection implements AgiTransactionHandle
{
	private URL m_url;
	private URLConnection m_urlConnection;
	private AmbryOutputStream m_out;

	public TDSConnection(URL url, URLConnection urlConnection, AmbryOutputStream out)
	{
		m_url = url;
		m_urlConnection = urlConnection;
		m_out = out;
	}

	public URL getURL() { return m_url; }

	public URLConnection getURLConnection() { return m_urlConnection; }

	public AmbryOutputStream getOutputStream() { return m_out; }
}
