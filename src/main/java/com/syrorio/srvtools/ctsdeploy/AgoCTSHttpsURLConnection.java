/*
 * Adapts an HTTPS connection to the porting interface: init opens the connection from a URL and
 * prints the URL to standard output, and the stream and flag methods delegate to that connection.
 * Every other method reads the connection field that only init sets, so init has to be called
 * first.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.phaos.https.HttpsURLConnection;
import com.sun.cts.porting.CTSHttpsURLConnectionInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class
AgoCTSHttpsURLConnection
implements
CTSHttpsURLConnectionInterface
{
	private HttpsURLConnection 	m_httpsURLConnection;
	private URL 				m_url;

	public InputStream
	getInputStream() throws IOException
	{
		return m_httpsURLConnection.getInputStream();
	}

	public OutputStream
	getOutputStream() throws IOException
	{
		return m_httpsURLConnection.getOutputStream();
	}

	public void
	init( URL url ) throws IOException
	{
		System.out.println( "%% AgoCTSHttpsURLConnection.init() called with "+url );
		m_url = url;

 		// The cast needs the URL's handler to return that HTTPS connection class; otherwise
 		// ClassCastException ends init.
 		m_httpsURLConnection = (HttpsURLConnection)url.openConnection();
	}

	public void
	setDoInput( boolean b )
	{
		((URLConnection)m_httpsURLConnection).setDoInput( b );
	}

	public void
	setDoOutput( boolean b )
	{
		((URLConnection)m_httpsURLConnection).setDoOutput( b );
	}

	public void
	setUseCaches( boolean b )
	{
		((URLConnection)m_httpsURLConnection).setUseCaches( b );
	}
}
