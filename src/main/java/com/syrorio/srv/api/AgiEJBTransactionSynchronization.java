package com.syrorio.srv.api;

import com.syrorio.rt.util.QSortCompare;

import java.rmi.RemoteException;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;

/**
 * The interface of a single transactional context.
 */
public interface AgiEJBTransactionSynchronization
extends QSortCompare
{
	/**
	 *  Gets closed.
	 */
 	public void afterCompletion()
	throws RemoteException;

	/**
	 *  Gets flushed.
	 */
 	public RemoteException beforeCompletion(boolean checkSpecification)
	throws RemoteException, EJBException, DuplicateKeyException;

	/**
	 *  Determines if the local bean is the same as the given bean.
	 */
	public boolean equals(Object ejbObj, EJBHome homeObj);

	/**
	 *  Invalidates the local copy of the bean.
	 */
	public void invalidateBean();

	/**
	 *  Gets whether we are flushing.
	 */
	public boolean isFlushing();

	/**
	 *  Determines if any update has been made to the local copy.
	 */
	public boolean isModified();

	/**
	 *  Sets whether flushing is in progress.
	 */
	public void setFlushing(boolean amIFlushing);
}
