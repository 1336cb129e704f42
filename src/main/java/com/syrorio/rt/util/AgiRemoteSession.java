package com.syrorio.rt.util;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

/**
 * Every method is a remote call and must declare RemoteException. Arguments and results travel by
 * serialization.
 */
public interface AgiRemoteSession extends Remote
{
	public Locale getLocale()
			throws RemoteException;

	public String getId()
			throws RemoteException;

	public String getUserName()
			throws RemoteException;

	public String getUUID()
			throws RemoteException;

	public String getGroupNames()
			throws java.rmi.RemoteException;

	// invoke a method from the business objects API.
	//   * method specifies the method
	//   * argObj contains whatever arguments that the underlying session EJB is expecting.
	// returns an object containing a parameter.
	
	public Serializable invokeBusinessObject(String method, Serializable argObj)
			throws Exception, java.rmi.RemoteException;

	// called to close the session.
	
	public void close()
			throws RemoteException;

	// called to get interval (in seconds) to wait before the remote session object is closed.
	
	public int getMaxInactiveInterval()
			throws RemoteException;

	public String getServerRemoteMethodProtocol()
			throws RemoteException;

	public int getServerNamingServicePort()
			throws RemoteException;

	public void loginUser(AgoUserLoginInfo login)
			throws AgoUnrecoverableSystemException, AgoSecurityException, RemoteException;
}
