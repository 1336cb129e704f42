package com.syrorio.srv.ejb;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * <code>AgoEJBSessionSynchronization</code> implements the <code>Synchronization</code> interface to provide
 * specialized implementations for each of the interface methods utilized by Session Beans that must
 * pay attention to transactional state.
 * <p>
 * The methods are required to process the synchronizations on the behalf of the <code>SessionBean</code>
 * implementation.
 */
public final  class AgoEJBSessionSynchronization implements Synchronization, Serializable
{   protected AgoEJBSessionBean m_sessionBean;
    /**
     * Creates a session synchronization for the specified session bean helper.
     */
    protected AgoEJBSessionSynchronization(AgoEJBSessionBean sessionBean )
    throws RemoteException
    {
      // Each transaction callback is forwarded to this helper. afterCompletion reports true only
      // for STATUS_COMMITTED, so rolled-back or unknown outcomes count as not committed.
      m_sessionBean = sessionBean;
    }

    /**
     * Responsible for invoking the <code>afterBegin</code> method of
     * the <code>SessionSynchronization</code> interface for this
     * <code>SessionBean</code> instance.
     */
    public void afterBegin()
    {
       // process on bean 
       m_sessionBean.afterBegin();
    }

    /**
     * Responsible for invoking the <code>afterCompletion</code> 
     * method of the <code>SessionSynchronization</code> interface for this
     * <code>SessionBean</code> instance.
     * @see javax.transaction.Synchronization#afterCompletion(int status)
     */
    public void afterCompletion( int status )
    {  // process on bean 
       //  true for committed, false otherwise
       m_sessionBean.afterCompletion(status == Status.STATUS_COMMITTED);
    }

    /**
     * Responsible for invoking the <code>beforeCompletion</code> 
     * method of the <code>SessionSynchronization</code> interface for this
     * <code>SessionBean</code> instance.
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public void beforeCompletion()
    {
       // Under JTA this runs before the transaction's commit starts.
       m_sessionBean.beforeCompletion();
    }
}
