package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Principal;
import java.util.Properties;

/**
 * A server session over HTTP. The session holds the server's URL (the one the
 * server dispatches the client to) and asks the server's administration
 * servlet; the credentials go with each request through the URL handlers.
 */
public class AgrServerSessionHTTP extends AgrServerSession
{
	private static final String PROP_NAMESERVICE_PORT = "com.syrorio.srv.nameServicePort";

	private String m_protocol = "http";
	private URL m_serverURL;

	public void setProtocol(String protocol)
	{
		m_protocol = protocol;
	}

	/** Connects: exchanges the version with the server and takes the URL it dispatches to. */
	public void initialize(String hostName, int serverPort, AgiUserLogin loginHandler, int serverNamePort, AgiRemoteServerSessionList sessList, String hostID)
		throws AgoApiException, AgoVersionUnsupportedException
	{
		super.initialize(hostName, serverPort, loginHandler, serverNamePort, sessList, hostID);
		try
		{
			URL url = new URL(m_protocol, hostName, serverPort, "/", AgoURLStreamHandlerFactory.getURLStreamHandler(m_protocol));
			Object[] info = AgoURLHelper.exchangeVersionInfo(url);
			m_serverURL = (URL)info[1];
		}
		catch (MalformedURLException e)
		{
			throw new AgoApiException(e, UtilStrings.getIC(), 26, hostName, null);
		}
		m_sessionID = hostID;
		if (sessList != null)
			sessList.addServerSession(hostID, this);
	}

	/** The URL of the server this session talks to. */
	public URL getServerURL()
	{
		return m_serverURL;
	}

	public String getServerHostName()
	{
		return (m_serverURL != null) ? m_serverURL.getHost() : m_hostName;
	}

	private URL getAdminURL(String action) throws MalformedURLException
	{
		return AgoURLHelper.buildUrlWithRelative(m_serverURL, AGC.getAdministrationPath() + "?action=" + action);
	}

	private Properties getServerProperties() throws Exception
	{
		InputStream in = AgoURLHelper.openStream(getAdminURL("getProperties"));
		try
		{
			Properties props = new Properties();
			props.load(in);
			return props;
		}
		finally
		{
			in.close();
		}
	}

	public int getServerNamingServicePort() throws Exception
	{
		if (m_serverNamePort == -1)
			m_serverNamePort = Integer.parseInt(getServerProperties().getProperty(PROP_NAMESERVICE_PORT).trim());
		return m_serverNamePort;
	}

	public String getServerRemoteMethodProtocol() throws Exception
	{
		return m_serverURL.getProtocol();
	}

	public String getServerUUID() throws Exception
	{
		return m_serverURL.toString();
	}

	/** The user the server sees for this client. */
	public Principal getRemoteUser() throws AgoUnrecoverableSystemException
	{
		try
		{
			MetaData meta = MetaDataParser.fromURL(getAdminURL("getLoggedInUser"));
			final String name = meta.getStringValue("Name", null);
			return new Principal()
			{
				public String getName()
				{
					return name;
				}

				public String toString()
				{
					return name;
				}
			};
		}
		catch (AgoUnrecoverableSystemException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new AgoUnrecoverableSystemException(e, UtilStrings.getIC(), 26, m_serverURL.toString(), null);
		}
	}

	public String[] getRunPresentationInfo(String resourceName, String resourceType, String outputType) throws Exception
	{
		throw new IllegalArgumentException("No support for running a presentation via HTTP");
	}

	public Serializable invokeBusinessObject(String classname) throws Exception
	{
		return invokeBusinessObject(classname, null, false);
	}

	public Serializable invokeBusinessObject(String classname, Serializable parameterObject) throws Exception
	{
		return invokeBusinessObject(classname, parameterObject, false);
	}

	/**
	 * POSTs the serialized parameter to the object's URL (relative to the server)
	 * and reads back the serialized result.
	 */
	public Serializable invokeBusinessObject(String classname, Serializable parameterObject, boolean isDataSourceObject) throws Exception
	{
		URL url = AgoURLHelper.buildUrlWithRelative(m_serverURL, classname);
		URLConnection uc = url.openConnection();
		uc.setDoOutput(true);
		uc.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		OutputStream out = uc.getOutputStream();
		try
		{
			out.write(MetaData.serializeObject(parameterObject));
		}
		finally
		{
			out.close();
		}
		InputStream in = uc.getInputStream();
		try
		{
			AgoURLHelper.checkForServerError(url, uc, in, null, 26);
			return (Serializable)MetaData.deserializeObject(StreamHelper.readFully(in));
		}
		finally
		{
			in.close();
		}
	}

	/** True when the administration servlet answers; restart connects again first. */
	public boolean isServerAlive(boolean restart) throws AgoUnrecoverableSystemException
	{
		if (restart)
			restart();
		try
		{
			AgoURLHelper.getStringsFromURL(getAdminURL("getVersion"), 1);
			return true;
		}
		catch (AgoSecurityException e)
		{
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/** Asks the login handler again and has the server check the new credentials. */
	public boolean loginUser() throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		if (m_loginHandler == null)
			throw new AgoSecurityException(null, UtilStrings.getIC(), 26, m_serverURL.toString(), null);
		if (!AgoURLStreamHandlerFactory.loginUser(m_serverURL, m_loginHandler))
			return false;
		getRemoteUser();
		return true;
	}

	public void restart() throws AgoUnrecoverableSystemException
	{
		try
		{
			initialize(m_hostName, m_serverPort, m_loginHandler, m_serverNamePort, m_sessList, m_hostID);
		}
		catch (AgoException e)
		{
			throw new AgoUnrecoverableSystemException(e, UtilStrings.getIC(), 26, m_hostName, null);
		}
	}

	/** An HTTP session holds no connection between requests: nothing to suspend. */
	public void suspend()
	{
	}
}
