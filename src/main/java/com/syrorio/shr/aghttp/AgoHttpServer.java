package com.syrorio.shr.aghttp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Vector;

/**
 * One server (protocol, host and port) that the client talks to: its idle
 * persistent connections and the credentials that the user gave for it,
 * sent with HTTP Basic authentication.
 */
public class AgoHttpServer
{
	private String m_host;
	private int m_port;
	private boolean m_https;
	private URL m_proxy;
	private Vector m_idle = new Vector();
	private int m_nextId;

	private String m_user;
	private String m_password;
	private boolean m_proxyAuth;

	AgoHttpServer(String host, int port, boolean https, URL proxy)
	{
		m_host = host;
		m_port = port;
		m_https = https;
		m_proxy = proxy;
	}

	/** An idle connection of this server, or a new one. */
	AgoHttpConnection getConnection() throws IOException
	{
		AgoHttpConnection conn = null;
		synchronized (this)
		{
			if (!m_idle.isEmpty())
				conn = (AgoHttpConnection)m_idle.remove(m_idle.size() - 1);
		}
		if (conn == null)
		{
			int id;
			synchronized (this)
			{
				id = ++m_nextId;
			}
			if (m_proxy == null)
			{
				InetAddress addr = InetAddress.getByName(m_host);
				conn = m_https ? new AgoHttpsConnection(this, id, addr, m_port, AgoHttpReply.FACTORY)
							   : new AgoHttpConnection(this, id, addr, m_port, AgoHttpReply.FACTORY);
			}
			else
			{
				InetAddress addr = InetAddress.getByName(m_proxy.getHost());
				int proxyPort = (m_proxy.getPort() != -1) ? m_proxy.getPort() : 80;
				if (m_https)
					conn = new AgoHttpsProxyConnection(this, id, addr, proxyPort, m_host, m_port, AgoHttpReply.FACTORY);
				else
				{
					conn = new AgoHttpConnection(this, id, addr, proxyPort, AgoHttpReply.FACTORY);
					conn.setViaProxy(true);
				}
			}
		}
		conn.markUsed();
		return conn;
	}

	/** The connection is idle and may serve the next request. */
	synchronized void registerConnection(AgoHttpConnection conn)
	{
		if (!m_idle.contains(conn))
			m_idle.addElement(conn);
	}

	/** The connection is in use. */
	synchronized void unregisterConnection(AgoHttpConnection conn)
	{
		m_idle.removeElement(conn);
	}

	/** The connection is closed: forget it. */
	synchronized void deleteConnection(AgoHttpConnection conn)
	{
		m_idle.removeElement(conn);
	}

	/** Credentials for this server, or for its proxy when proxy is set. */
	public synchronized void setUserCredentials(String user, String password, boolean proxy)
	{
		m_user = user;
		m_password = password;
		m_proxyAuth = proxy;
	}

	/** Drops the credentials, so that the next request that needs them asks again. */
	public synchronized void invalidateUserCredentials()
	{
		m_user = null;
		m_password = null;
	}

	public synchronized String getUserName()
	{
		return m_user;
	}

	synchronized boolean isProxyAuthorization()
	{
		return m_proxyAuth;
	}

	/** The value of the (Proxy-)Authorization field, or null without credentials. */
	synchronized String getAuthorization()
	{
		if (m_user == null)
			return null;
		String pair = m_user + ":" + ((m_password != null) ? m_password : "");
		try
		{
			return "Basic " + Base64.getEncoder().encodeToString(pair.getBytes("UTF-8"));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public String toString()
	{
		return (m_https ? "https://" : "http://") + m_host + ":" + m_port;
	}
}
