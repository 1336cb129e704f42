package com.syrorio.srv.ejb2.base;

import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJBContext;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiLoginContextStack;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.compctx.AgInvocationCtxMgrFactory;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.compctx.AgiInvocationContextMgr;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.security.AgLoginContext;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.Serializable;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * Base implementation of the EJB context.
 */
public abstract class AgoEJBContext implements AgiEJBContext, Serializable 
{
    /**
     * Transient fields are lost on serialization; finishRestore rebuilds them from the home.
     * callerPrincipal is the only field kept.
     */
    protected transient AgoEJB2Container	m_container;
    private    Principal                callerPrincipal;
    protected  transient AgiInvocationContext	m_invCtxt;
    protected  transient AgiInvocationContextMgr m_icMgr = AgInvocationCtxMgrFactory.getInvocationContextMgr();
    private    transient EJBHome		m_home;
    private    transient EJBLocalHome		m_localHome;
    protected transient AgoBeanInfo	m_info;

    /** Create a new context */
    public AgoEJBContext() { }

    /** Create a new context and set all the references */
    public AgoEJBContext(AgoBeanInfo info) {
        this.m_container = info.getContainer();
        this.m_info = info;
    }

    /** Create a new context and set all the references */
    public AgoEJBContext(AgoRemoteLocalBeanInfo info) {
        this.m_container = info.getContainer();
        this.m_info = info;
        this.m_home = info.getEJBHome();
        this.m_localHome = info.getEJBLocalHome();
    }

	/**
	 * The context is no longer needed.
	 */
	protected abstract void destroyBean();

	/**
	 * Restores the transient state after deserialization. The home's bean info must be an
	 * AgoRemoteLocalBeanInfo, or the cast fails.
	 */
	protected void finishRestore(AgoHome home)
	{
        m_container	= (AgoEJB2Container)home.getContainer();
		// Reassigned before use at 366, because the deserialized field is null.
		m_icMgr	= AgInvocationCtxMgrFactory.getInvocationContextMgr();

        AgoRemoteLocalBeanInfo info = (AgoRemoteLocalBeanInfo)home.getBeanInfo();

        m_info		= info;

        m_home		= info.getEJBHome();
        m_localHome	= info.getEJBLocalHome();

		// A new invocation context is created for the restored instance and then deactivated right
		// away.
		m_invCtxt = this.m_icMgr.createInvocationContext(this.m_info.getResourceReferences(),
		this.m_info.getInstanceType());
		m_icMgr.deActivateInvocationContext(false);
	}


    /**
     * Returns the bean info.
     **/
    public AgoBeanInfo getBeanInfo() {
        return m_info;
    }

    /**
     * DEPRECATED. Throws a run time exception.
     **/
    public Identity getCallerIdentity() {
        throw new RuntimeException("DEPRECATED");
    }


    /**
     * Returns the Principal of the caller's login context, skipping the RunAs login context
     * if the bean has one. Falls back to the session principal. Used by <code>isCallerInRole()</code>.
     */
    public Principal getCallerPrincipal() {
        AgiHttpd server			= this.m_container.getServer();
        Principal result			= server.getSession().getPrincipal();
        AgiLoginContextStack ctxtStack 	= server.getLoginContextStack();
        // checkSecurityBegin pushes the run-as context above the caller's context, so with run-as
        // the caller is one level deeper. Example: stack caller, then run-as gives nth 2, which is
        // the caller.
        int nth = 1;
        if (m_info.getRunAs() != null) nth = 2;
        AgLoginContext ctxt = (AgLoginContext) ctxtStack.peekLoginContext(nth);
        if (ctxt != null) result = ctxt.getSinglePrincipal();

        return result;
    }

    /**
     * Returns the database of the container. This is not part of the spec.
     **/
    public AgiDatabase getDatabase() {
        return m_container.getDatabase();
    }

    /**
     * Returns the home of the bean.
     */
    public EJBHome getEJBHome() {
        return this.m_home;
    }

    /**
     * Returns the local home of the bean.
     */
    public EJBLocalHome getEJBLocalHome() {
        return this.m_localHome;
    }

    /**
     * DEPRECATED. Throws a run time exception.
     */
    public Properties getEnvironment() {
        throw new RuntimeException("DEPRECATED");
    }

    /**
     * Returns true if the transaction attached to the context will eventually
     * rollback or if it is already in the process of rolling back.
     */
    public boolean getRollbackOnly() {
        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction	trans = null;
        boolean		rollback = false;

        try {
            // The status is read before the transaction is checked. Only marked-rollback,
            // rolled-back and rolling-back give true; any other status gives false.
            int status = tm.getStatus();

            trans = tm.getTransaction();
            // A transaction unknown to the container, including none, gives illegal state 3.
            if (m_container.getTransactionContext(trans) == null) {
                EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_DEFINED);
            }

            if ((status == Status.STATUS_MARKED_ROLLBACK) ||
                (status == Status.STATUS_ROLLEDBACK) ||
                (status == Status.STATUS_ROLLING_BACK)) {
                rollback = true;
            }
        }
        catch (SystemException se)
        {
            EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_ALLOWED);
        }

        return rollback;
    }
	/**
	* Returns a reference to the <code>AgiServer</code> interface
	* of the current session.
	*/
    public AgiServer getServer() {
  		// Resolved from the session current on this thread, not from the container.
  		return AmbryThread.getCurrentSession().getAgiServer();
    }

    public AgiSession getSession()
    {
  		return AmbryThread.getCurrentSession();
    }

     /**
     * Not available here; throws an IllegalStateException.
     */
    public synchronized UserTransaction getUserTransaction()
        throws IllegalStateException
    {
        // Reports illegal state 2, the same code used for transaction system failures in this
        // class.
        EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_ALLOWED);
        return null;
    }

     /**
     * Checks whether the caller principal has the given role for this bean.
     */
    public boolean isCallerInRole(String role) {
        return m_info.isCallerInRole(getCallerPrincipal(), role);
    }

     /**
     * DEPRECATED. Throws a run time exception.
     **/
    public boolean isCallerInRole(Identity role) {
        throw new RuntimeException("DEPRECATED");
    }

    /**
     * Set the transaction to rollback only.
     **/
    public void setRollbackOnly() {
        TransactionManager tm 	= AgTransactionManager.getTransactionManager();
        Transaction	trans 		= null;

        try
        {
            trans = tm.getTransaction();
            // Marking rollback requires a transaction the container knows about, as in
            // getRollbackOnly.
            if (m_container.getTransactionContext(trans) == null) {
                EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_DEFINED);
            }

            trans.setRollbackOnly();

        }
        catch (SystemException se)
        {
            EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_ALLOWED);
        }
    }

	/** The EJB 2.1 timer service; EJB 2.0 beans have none. */
	public javax.ejb.TimerService getTimerService() {
		throw new IllegalStateException("getTimerService");
	}
}
