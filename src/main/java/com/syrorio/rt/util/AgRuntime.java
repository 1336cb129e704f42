package com.syrorio.rt.util;

import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The client runtime: initializes the global context, installs the URL stream
 * handler factory with the login handler, and keeps the server sessions, one per
 * server (protocol://host:port), closed when the JVM ends.
 */
public class AgRuntime
{
	private static AgiRemoteServerSessionList s_sessions = new AgrRemoteServerSessionList();
	private static AgiUserLogin s_loginHandler;

	public static void init()
	{
		init(null, null, null, false);
	}

	public static void init(String appName, String[] args, AgiUserLogin loginHandler)
	{
		init(appName, args, loginHandler, false);
	}

	/**
	 * @param appName the application name, may be null
	 * @param args command-line arguments with the AGC switches
	 * @param loginHandler asked for credentials when a server wants them
	 * @param commandLine quiet diagnostics of a command-line tool
	 */
	public static synchronized void init(String appName, String[] args, AgiUserLogin loginHandler, boolean commandLine)
	{
		AGC.initFromApplication(null, appName, args);
		if (commandLine)
			AGC.setDiagnosticFlags(AGC.getDiagnosticFlags() | AGC.CMD_LINE_MODE);
		AGC.setURLStreamHandlerFactory(new AgoURLStreamHandlerFactory());
		if (loginHandler != null)
		{
			s_loginHandler = loginHandler;
			AgoURLStreamHandlerFactory.setUserLogin(loginHandler);
		}
		SessionClosingShutdownHook.createShutdownHook(s_sessions);
	}

	/** Initialization for the compatibility-test deployer: no login handler, quiet output. */
	public static void initForCTS(String[] args)
	{
		init(null, args, null, true);
	}

	public static AgrServerSession connect(URL url) throws AgoException
	{
		AgrServerSession session = getEstablishedSession(url.getProtocol(), url.getHost(), url.getPort());
		if (session == null)
		{
			AgrServerSessionHTTP http = new AgrServerSessionHTTP();
			http.setProtocol(url.getProtocol());
			http.initialize(url.getHost(), url.getPort(), s_loginHandler, -1, s_sessions, getHostID(url.getProtocol(), url.getHost(), url.getPort()));
			session = http;
		}
		return session;
	}

	/** Connects to "host", "host:port" or a URL. */
	public static AgrServerSession connect(String server) throws AgoException
	{
		URL url = AgoURLHelper.getUrlFromSpec(server);
		if (url == null)
			throw new AgoUnrecoverableSystemException(new MalformedURLException(server), UtilStrings.getIC(), 26, server, null);
		return connect(url);
	}

	public static AgrServerSession connect(String host, int port) throws AgoException
	{
		try
		{
			return connect(new URL("http", host, port, "/"));
		}
		catch (MalformedURLException e)
		{
			throw new AgoUnrecoverableSystemException(e, UtilStrings.getIC(), 26, host, null);
		}
	}

	/** The open session with an HTTP server, or null. */
	public static AgrServerSession getEstablishedSession(String host, int port)
	{
		return getEstablishedSession("http", host, port);
	}

	private static AgrServerSession getEstablishedSession(String protocol, String host, int port)
	{
		return s_sessions.getServerSession(getHostID(protocol, host, port));
	}

	private static String getHostID(String protocol, String host, int port)
	{
		if (port == -1)
			port = "https".equalsIgnoreCase(protocol) ? 443 : 80;
		return protocol + "://" + host + ":" + port;
	}
}
