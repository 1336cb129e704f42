// Stand-in for the com.phaos SSL toolkit's SSLTunneledSocket: an SSL connection to a server
// through an HTTP proxy (a CONNECT tunnel), handed on to JSSE.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLTunneledSocket
{
	private SSLSocket m_ssl;

	public SSLTunneledSocket(String destHost, int destPort, String proxyHost, int proxyPort, SSLParams params) throws IOException
	{
		Socket plain = new Socket(proxyHost, proxyPort);
		try
		{
			OutputStream out = plain.getOutputStream();
			String target = destHost + ":" + destPort;
			out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("ISO-8859-1"));
			out.flush();
			InputStream in = plain.getInputStream();
			String status = readLine(in);
			if (status == null || !status.matches("HTTP/\\d\\.\\d 2\\d\\d.*"))
				throw new IOException("Proxy refused the tunnel: " + status);
			String line;
			while ((line = readLine(in)) != null && line.length() > 0)
				;
			m_ssl = new SSLSocket(plain, destHost, destPort, params);
		}
		catch (IOException e)
		{
			plain.close();
			throw e;
		}
	}

	/** A line without CRLF, read byte by byte so that nothing of the tunnel is consumed. */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				sb.append((char)c);
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	public InputStream getInputStream() throws IOException
	{
		return m_ssl.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_ssl.getOutputStream();
	}

	public void close() throws IOException
	{
		m_ssl.close();
	}
}
