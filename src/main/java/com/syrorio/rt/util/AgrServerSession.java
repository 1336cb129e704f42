/*
 * Keeps the settings of a client's session with a server and leaves the remote calls to
 * subclasses. initialize stores its six arguments in protected fields that subclasses read later,
 * and close takes the session off m_sessList by m_hostID. Nothing here sets m_sessionID, so
 * getSessionId returns null unless a subclass assigns it.
 */
package com.syrorio.rt.util;

import java.io.Serializable;
import java.security.Principal;

/**
 * A client's session with a server. initialize keeps the connection settings,
 * so that restart can connect again; close takes the session off its list.
 */
public abstract class AgrServerSession
{
	protected String m_hostName;
	protected int m_serverPort = -1;
	protected AgiUserLogin m_loginHandler;
	/**
	 * Stays -1 until initialize stores a value, and the HTTP subclass takes -1 to mean the port
	 * must still be fetched from the server.
	 */
	protected int m_serverNamePort = -1;
	protected AgiRemoteServerSessionList m_sessList;
	protected String m_hostID;
	protected String m_sessionID;

	public void initialize(String hostName, int serverPort, AgiUserLogin loginHandler, int serverNamePort, AgiRemoteServerSessionList sessList, String hostID)
		throws AgoApiException, AgoVersionUnsupportedException
	{
		m_hostName = hostName;
		m_serverPort = serverPort;
		m_loginHandler = loginHandler;
		m_serverNamePort = serverNamePort;
		m_sessList = sessList;
		m_hostID = hostID;
	}

	public void close()
	{
		// Before initialize, or without a list or host id, close does nothing.
		if (m_sessList != null && m_hostID != null)
			m_sessList.removeServerSession(m_hostID);
	}

	public String getHostName()
	{
		return m_hostName;
	}

	/** The host of the server, as the session reached it. */
	public String getServerHostName()
	{
		// Same as getHostName here, but the HTTP subclass overrides it with the host of the URL
		// the server dispatched to.
		return m_hostName;
	}

	public int getServerPort()
	{
		return m_serverPort;
	}

	public String getSessionId()
	{
		return m_sessionID;
	}

	public abstract Principal getRemoteUser() throws AgoUnrecoverableSystemException;

	public abstract String[] getRunPresentationInfo(String resourceName, String resourceType, String outputType) throws Exception;

	public abstract int getServerNamingServicePort() throws Exception;

	public abstract String getServerRemoteMethodProtocol() throws Exception;

	public abstract String getServerUUID() throws Exception;

	public abstract Serializable invokeBusinessObject(String classname) throws Exception;

	public abstract Serializable invokeBusinessObject(String classname, Serializable parameterObject) throws Exception;

	public abstract Serializable invokeBusinessObject(String classname, Serializable parameterObject, boolean isDataSourceObject) throws Exception;

	public abstract boolean isServerAlive(boolean restart) throws AgoUnrecoverableSystemException;

	public abstract boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException;

	public abstract void restart() throws AgoUnrecoverableSystemException;

	public abstract void suspend();
}
