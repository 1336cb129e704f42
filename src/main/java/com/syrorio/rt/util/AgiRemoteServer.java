package com.syrorio.rt.util;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Map;

/**
 * Stateless remote server that clients use as an entry point for
 * logging into the server environment.  For example:<br>
 *  - a particular server within a cluster<br>
 *  - a stateless dispatcher that sends clients to a particular server instance (such as based on workload)<br>
 * For most use, server implementations should allow clients to request an
 * anonymous (userid == "anonymous" and password == "") remote session 
 * without requiring user authentication.
 *
 */
public interface AgiRemoteServer extends Remote
{
	/**
	 * Make sure the version number is compatible with the server.
	 * @param caversion
	 * @return AgVersionNumber The server's version number
	 * @throws java.rmi.RemoteException
	 * @throws AgoVersionUnsupportedException
	 */
	public AgVersionNumber versionCheck(AgVersionNumber caversion)
			throws RemoteException, AgoVersionUnsupportedException;

	/**
	 * @return namespace URL.
	 */
	public String getNamespaceURL()
			throws java.rmi.RemoteException;

	/**
	 * Return Map of "keyword"-to-"string" mappings used to verify client credentials.
	 * @throws java.rmi.RemoteException
	 */
	public Map  getCsiv2RealmMap()
			throws java.rmi.RemoteException;

	/**
	 * @param name
	 * @param pw
	 * @param locale
	 * @throws AgoApiException
	 * @throws java.rmi.RemoteException
	 */
	public boolean  verifyClientCredentials(String name, String pw, Locale locale)
			throws AgoApiException, java.rmi.RemoteException;
	
	// for initial login, when the user enters their username and password.
	
	/**
	 * @param login
	 * @param locale
	 * @throws AgoApiException
	 * @throws java.rmi.RemoteException
	 */
	public AgiRemoteSession getSession(AgoUserLoginInfo login, Locale locale)
			throws AgoApiException, java.rmi.RemoteException;

	/**
	 * @param locale
	 * @throws AgoApiException
	 * @throws java.rmi.RemoteException
	 */
	public AgiRemoteSession getAnonymousSession(Locale locale)
			throws AgoApiException, java.rmi.RemoteException;
}
