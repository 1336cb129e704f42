// Stand-in for the com.phaos SSL toolkit's SSLSocket: a client SSL connection, handed on to a
// JSSE javax.net.ssl.SSLSocket made from the SSLParams.
package com.phaos.SSL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSLSocket
{
	private javax.net.ssl.SSLSocket m_socket;

	public SSLSocket(String host, int port, SSLParams params) throws IOException
	{
		this(params, (javax.net.ssl.SSLSocket)params.createContext().getSocketFactory().createSocket(host, port));
	}

	/** Layers SSL over a connected socket (a proxy tunnel) to host:port. */
	SSLSocket(Socket plain, String host, int port, SSLParams params) throws IOException
	{
		this(params, (javax.net.ssl.SSLSocket)params.createContext().getSocketFactory().createSocket(plain, host, port, true));
	}

	private SSLSocket(SSLParams params, javax.net.ssl.SSLSocket socket) throws IOException
	{
		m_socket = socket;
		try
		{
			m_socket.startHandshake();
		}
		catch (IOException e)
		{
			m_socket.close();
			throw e;
		}
		if (params.getDebug())
			System.out.println("SSL: " + m_socket.getSession().getProtocol() + " " + m_socket.getSession().getCipherSuite());
		if (!params.getResumableSessions())
			m_socket.getSession().invalidate();
	}

	public InputStream getInputStream() throws IOException
	{
		return m_socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return m_socket.getOutputStream();
	}

	public void close() throws IOException
	{
		m_socket.close();
	}
}
