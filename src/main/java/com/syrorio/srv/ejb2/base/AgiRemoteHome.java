package com.syrorio.srv.ejb2.base;

import java.rmi.RemoteException;

import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;

import org.omg.PortableServer.POA;

/**
 * This interface extends implementations of EJBHome.
 */
public interface AgiRemoteHome extends EJBHome {

	/**
	 * Returns the POA for the bean instances.
	 */
	public POA getBeanPOA() throws RemoteException;

	/**
	 * Returns the POA for this home.
	 */
	public POA getHomePOA() throws RemoteException;

	/**
	 * Initialize the POAs.
	 */
	public void initPOA(POA homePOA, String homeActivationID, Class remoteClass) throws RemoteException, Exception;

	/**
	 * Set the meta data for this home.
	 */
	public void setEJBMetaData(EJBMetaData ejbMetaData) throws RemoteException;

}
