package com.syrorio.rt.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote dispatcher interface.
 */
public interface AgiRemoteDispatcher extends Remote
{
	/**
	 * As a java.rmi.Remote interface, every method must declare RemoteException.
	 */
	public AgVersionNumber versionCheck(AgVersionNumber caversion)
			throws AgoVersionUnsupportedException, RemoteException;

	/**
	 * Choose a server to service a client request.
	 * 
	 * @return name assigned to a server, or null if no servers match the criteria.
	 */
	public String chooseServer()
			throws java.rmi.RemoteException;
}
