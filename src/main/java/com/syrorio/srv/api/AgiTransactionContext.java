package com.syrorio.srv.api;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.transaction.Synchronization;

/**
 * The public interface for managing transactional context for Enterprise Java Beans.
 */
public abstract interface AgiTransactionContext
extends Synchronization
{
	/**
	 * This method flushes pending beans within a transaction
	 * content.
	 */
	public RemoteException flushTransactionCache(boolean checkSpecification)
	throws RemoteException, EJBException, DuplicateKeyException;

	/**
	 * Get current status for runAsStartupClass flag.
	 *
	 * @return  Returns the current container transaction context flag.  (Set if beans are
	 *          being deployed via the specification defined container start method call
	 *          or a at the command line.
	 */
	public boolean getContainerTransactionContext();

	/**
	 * This is a "next" accessor, so treat each call as yielding a new change number rather than as
	 * a plain read.
	 */
	public int getNextChangeNumber();

	/**
	 * The inherited JTA Synchronization callbacks declare no checked exceptions, so a failure can
	 * be kept and read back here instead of being thrown. flushTransactionCache likewise returns a
	 * RemoteException as well as declaring it thrown, so callers must check its return value.
	 */
	public Exception getSavedException();

	/**
	 * This method is used to obtain the bean with the given key which is participating in the
	 * current transaction
	 *
	 * @param beanId  handle (primary key) for the bean to be obtained
	 * @param home    home object for this bean
	 *
	 * @return        If an existing bean is found then it is returned or null if no such primary key
	 *                is found in the current transaction context.
	 */
	public Object obtainBean(Object beanId, EJBHome home);

	/**
	 * This method is used to register a bean as participating within the current transaction
	 * context.
	 *
	 * @param beanId  handle (primary key)for the bean to be obtained
	 * @param bean    handle (primary key)for the bean
	 * @param home    home object for this bean
	 */
	public void registerBean(Object beanId, Object bean, EJBHome home);

	/**
	 * This method is used to register a newly inserted bean which will participate within the current transaction
	 * context.
	 *
	 * @param newBean    handle (primary key)for the bean
	 */
	public void registerNewBean(Object newBean);

	/**
	 * This method sets the runAsStartupClass flag.
	 *
	 * @param containerStatusRunning  the new value of the flag
	 */
	public void setContainerTransactionContext(boolean containerStatusRunning);
}
