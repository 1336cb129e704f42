package com.syrorio.srv.api;

import com.syrorio.rt.util.AgiStatistics;

import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.transaction.Transaction;

/**
 * AgiEJBContainer is the interface implemented for communication EJB
 * containers and the EJB internals.
 */
public abstract interface AgiEJBContainer
{
	/**
	 *  Adds the bean to the environment.
	 */
	public void addHomeObject(String beanName, EJBHome homeObj)
		throws RemoteException;

	/**
	 *  Creates a transaction context for the specified Transaction.
	 */
	public void createTransactionContext(Transaction transaction)
	throws RemoteException;

	/**
	 *  Get the current debug setting.
	 */
	public int debugLevel();

	/**
	 *  Enables or disables the container.
	 */
    public boolean enable(boolean doEnable);

	/**
	 *  Enumerate the home objects.
	 */
    public Enumeration enumerateHomeObjects();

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
	 * Gets the J2EE JNDI context.
	 */
    public Context getInitialContext();

	/**
	 * This method obtains a named Enterprise Edition server
	 * security policy.
	 *
	 * @param name         name of policy to obtain
	 * @return      object containing security policy or null
	 */
	public Object getSecurityPolicy(Object name) throws Exception;

	/**
	 *  Gets the server to which this container is attached.
	 */
    public AgiHttpd getServer();

	/**
	 *  Gets the transaction context for the specified Transaction.
	 */
    public AgiTransactionContext getTransactionContext(Transaction transaction);

	/**
	 *  Removes the bean from the environment.
	 */
    public void removeHomeObject(String beanName, EJBHome homeObj)
	throws RemoteException;

	/**
	 *  Removes the specified Transaction.
	 */
    public void removeTransaction(Transaction transaction);

	/**
	 *  Shuts down a  EJB container.
	 */
    public void shutdown()
	throws NamingException, RemoteException;
}
