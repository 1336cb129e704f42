package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiURLStreamHandlerFactory;
import com.syrorio.rt.util.AgiUserLogin;
import com.syrorio.rt.util.AgoUserLoginInfo;
import com.syrorio.shr.http.HttpMessage;
import com.syrorio.shr.http.HttpReplyMessage;
import com.syrorio.shr.http.HttpRequestMessage;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Hands out the client stack's handlers for http and https (other protocols
 * keep the JDK's), and logs the user in when a server answers 401 (or a
 * proxy 407): the registered AgiUserLogin is asked, and its credentials are
 * kept for that server and sent with HTTP Basic authentication.
 */
public class AgoURLStreamHandlerFactory implements AgiURLStreamHandlerFactory
{
	private static AgiUserLogin s_userLogin;
	private static final AgoURLStreamHandlerFactory s_factory = new AgoURLStreamHandlerFactory();
	private static final Handler s_http = new Handler(false);
	private static final Handler s_https = new Handler(true);

	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		return getURLStreamHandler(protocol);
	}

	/** The handler for http or https; null for others, so that the JDK's is used. */
	public static URLStreamHandler getURLStreamHandler(String protocol)
	{
		if ("http".equalsIgnoreCase(protocol))
			return s_http;
		if ("https".equalsIgnoreCase(protocol))
			return s_https;
		return null;
	}

	/** The dialect goes to the servers in the Accept-Language field of each request. */
	public void setLanguage(String dialect)
	{
		AgoHttpManager.getManager().setGlobalHeader("Accept-Language", (dialect == null) ? null : dialect.replace('_', '-'));
	}

	/** The handler that is asked for credentials. */
	public static void setUserLogin(AgiUserLogin login)
	{
		s_userLogin = login;
	}

	/**
	 * Asks for credentials for a request that was answered 401 or 407 and keeps
	 * them for its server.
	 * @param tryNumber 1 for the first answer; later tries force the dialog
	 * @return the user name, or null when the user cancels or no one can be asked
	 */
	public String userLogin(HttpRequestMessage request, HttpReplyMessage reply, int tryNumber)
	{
		if (s_userLogin == null)
			return null;
		URL url = request.getURL();
		boolean proxy = reply.getStatus() == 407;
		String challenge = reply.getValue(proxy ? HttpMessage.H_PROXY_AUTHENTICATE : HttpMessage.H_WWW_AUTHENTICATE);
		AgoHttpServer server = AgoHttpManager.getManager().getServerForRequest(request, "https".equalsIgnoreCase(url.getProtocol()));
		AgoUserLoginInfo info = s_userLogin.prompt(url.getHost() + ":" + ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort()),
			getRealm(challenge), server.getUserName(), tryNumber > 1);
		if (info == null)
			return null;
		server.setUserCredentials(info.username, info.password, proxy);
		return info.username;
	}

	/**
	 * Asks a login handler for new credentials for the server of a URL.
	 * @return false when the user cancels
	 */
	public static boolean loginUser(URL url, AgiUserLogin login)
	{
		HttpRequestMessage request = AgoHttpManager.getManager().createRequest();
		request.setURL(url);
		AgoHttpServer server = AgoHttpManager.getManager().getServerForRequest(request, "https".equalsIgnoreCase(url.getProtocol()));
		AgoUserLoginInfo info = login.prompt(url.getHost() + ":" + ((url.getPort() != -1) ? url.getPort() : url.getDefaultPort()),
			null, server.getUserName(), true);
		if (info == null)
			return false;
		server.setUserCredentials(info.username, info.password, false);
		return true;
	}

	/** The realm of a challenge such as: Basic realm="name". */
	static String getRealm(String challenge)
	{
		if (challenge == null)
			return null;
		int i = challenge.toLowerCase().indexOf("realm=");
		if (i < 0)
			return null;
		String realm = challenge.substring(i + 6).trim();
		if (realm.startsWith("\""))
		{
			int end = realm.indexOf('"', 1);
			return realm.substring(1, (end < 0) ? realm.length() : end);
		}
		int end = realm.indexOf(',');
		return (end < 0) ? realm : realm.substring(0, end).trim();
	}

	private static class Handler extends URLStreamHandler
	{
		private boolean m_https;

		Handler(boolean https)
		{
			m_https = https;
		}

		protected URLConnection openConnection(URL u) throws IOException
		{
			return new AgoHttpURLConnection(u, s_factory, m_https);
		}

		protected int getDefaultPort()
		{
			return m_https ? 443 : 80;
		}
	}
}
