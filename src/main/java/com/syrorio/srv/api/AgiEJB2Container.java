package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatistics;

import java.rmi.RemoteException;

import javax.naming.NamingException;

/**
 * This interface defines the methods and constants which an EJB container
 * implementation must provide.
 */
public abstract interface AgiEJB2Container
{
	/**
	 *  Gets the current debug setting.
	 */
	public int debugLevel();

	/**
	 *  Enables or disables the container.
	 *
	 *  @return whether or not this container was previously enabled.
	 */
	public boolean enable(boolean doEnable);

	/**
	 *  Gets the database to which this container is attached.
	 */
	public AgiDatabase getDatabase();

	/**
	 * Gets the statistics object for the EJB container.
	 */
	public AgiStatistics getEjbContainerStatistics();
	
	
	/**
	 * Gets the statistics object for the EJB jar file.
	 */
	public AgiStatistics getEjbJarStatistics(String ejbJarPath);

	/**
	 *  Gets the home objects for the given ejb.  Used by generated entity
	 *  bean findBy methods.
	 */
	public Object[] getHome(String classPath,String beanName);

	/**
	 * This method obtains a named Enterprise Edition server
	 * security policy.
	 *
	 * @param name of policy to obtain
	 * @return      object containing security policy or null
	 */
	public Object getSecurityPolicy(Object name) throws Exception;	

	/**
	 * Gets the server object to which this container is attached.
	 */
	public AgiHttpd getServer();

	/**
	 *  Shuts down a  EJB container.
	 */
	public void shutdown()
		throws NamingException, RemoteException;

	/**
	 * LOCAL_HOME_INDEX is a constant used to index the array returned
	 * by interface method getHome to obtain the appropriate local (EJBLocalHome)
	 * implementation.
	 */
	public static final int LOCAL_HOME_INDEX = 0;

	/**
	 * REMOTE_HOME_INDEX is a constant used to index the array returned
	 * by method getHome to obtain the appropriate remote (EJBHome)
	 * implementation.
	 */
	public static final int REMOTE_HOME_INDEX = 1;
}
