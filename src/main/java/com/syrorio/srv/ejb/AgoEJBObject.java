/*
 * Abstract base for the server-side objects that stand for one enterprise bean; it holds the
 * container, the home and the bean descriptor that subclasses use. Subclasses supply the EJBObject
 * methods and the per-call hooks. checkEJBBegin returns an AgoEJBCompletionAction that getBean,
 * checkEJBEnd and the two-argument handleSystemExceptions take. The shared exception handlers
 * inspect the thread's current transaction through the server's TransactionManager. They mark it
 * rollback-only or roll it back, and pass null to setBean. They then either throw a CORBA
 * TRANSACTION_ROLLEDBACK or return a RemoteException for the caller to throw. incrementStats and
 * isInTransaction are small helpers over the same home, container and transaction manager.
 */
package com.syrorio.srv.ejb;

import com.syrorio.jbroker.orb.ClassLoaderProvider;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.Misc;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.trans.AgTransactionManager;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.Handle;
import javax.ejb.NoSuchEntityException;
import javax.ejb.RemoveException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;

public abstract class AgoEJBObject implements EJBObject, ClassLoaderProvider {
    protected AgiEJBContainer m_container;
    protected AgoEJBBeanInfo m_info;
    protected AgoEJBHome m_home;

    /**
     * Shared by every instance; builds the error message text from EJBRsrc keys for the exceptions
     * below.
     */
    protected static AgoRsrcMgr m_IC = EJBRsrc.getIC();

    /**
     * Used when a subclass is built directly; createAgoEJBObject instead goes through the
     * no-argument constructor and sets these fields itself.
     */
    public AgoEJBObject(AgiEJBContainer container, AgoEJBHome home, AgoEJBBeanInfo info) throws RemoteException {
        m_container = container;
        m_home = home;
        m_info = info;
    }

    /**
     * Supplies the home's class loader to ClassLoaderProvider callers.
     */
    public ClassLoader _getContextClassLoader() { return m_home.getClassLoader(); }

    protected abstract AgoEJBCompletionAction checkEJBBegin(int method_ident, int txAttribute) throws RemoteException;
    protected abstract void checkEJBEnd(AgoEJBCompletionAction action) throws RemoteException;

    /**
     * Builds an instance of the given subclass reflectively, so that class needs an accessible
     * no-argument constructor, and then assigns the three fields directly. A missing or
     * inaccessible constructor, or an abstract class, surfaces as a RemoteException naming the
     * bean class, with the reflection exception as its cause.
     */
    public static AgoEJBObject createAgoEJBObject(Class remoteObjectClass, AgiEJBContainer container, AgoEJBHome home, AgoEJBBeanInfo info) throws RemoteException {
        AgoEJBObject ejbObj = null;
        try {
            ejbObj = (AgoEJBObject)remoteObjectClass.newInstance();
            ejbObj.m_container = container;
            ejbObj.m_home = home;
            ejbObj.m_info = info;
            return ejbObj;
        } catch (InstantiationException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                info.getBeanClassName(), null), ex);
        } catch (IllegalAccessException ex) {
            throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_INSTANTIATING_BEAN_CLASS,
                info.getBeanClassName(), null), ex);
        }
    }

    public abstract EnterpriseBean getBean(AgoEJBCompletionAction action) throws RemoteException;

    /**
     * Returns the home's m_ejbHome field, not the AgoEJBHome held in m_home.
     */
    public EJBHome getEJBHome() throws RemoteException { return m_home.m_ejbHome; }

    public abstract Handle getHandle() throws RemoteException;

    public abstract Object getPrimaryKey() throws RemoteException;

    /**
     * Handles an exception thrown from a bean callback and takes one of three paths. The choice
     * depends on whether the thread has a transaction, whether the container reports it as its own
     * context, and whether it is active. Each path logs the exception and passes null to setBean.
     * A failure in setRollbackOnly or setBean is returned as a RemoteException whose message names
     * this method at debug level 0 and carries the original stack trace otherwise.
     */
    protected RemoteException handleCallbackExceptions(Throwable ex) {
        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction trans = null;
        // If getTransaction or getStatus throws, status stays 5, which matches neither active
        // check below, so the call falls to the last path.
        int status = 5; // STATUS_UNKNOWN
        boolean containerTransactionContext = false;
        try {
            trans = tm.getTransaction();
            status = tm.getStatus();
            if(trans != null) {
                AgiTransactionContext tctx =
                    m_container.getTransactionContext(trans);
                if(tctx != null)
                    containerTransactionContext =
                        tctx.getContainerTransactionContext();
            }
        } catch (Exception x) {
        }
        // Active transaction that the container does not report as its own: mark it rollback-only
        // and throw TRANSACTION_ROLLEDBACK with minor code 9998 and COMPLETED_MAYBE, so on success
        // this path throws rather than returns.
        if (!containerTransactionContext &&
            ((trans != null) && (status == Status.STATUS_ACTIVE))) {
            AmbryThread.getCurrentSession().getAgiServer().errlog(
                "Callback Method Exception: " + ex);
            try {
                trans.setRollbackOnly();
            } catch (SystemException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel() == 0) ? "handleCallbackExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            try {
                setBean(null);
            } catch (RemoteException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                    (m_container.debugLevel() == 0) ? "handleCallbackExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            throw new TRANSACTION_ROLLEDBACK(Misc.getStackTrace(ex), 9998, CompletionStatus.COMPLETED_MAYBE);
        }
        // containerTransactionContext is set true only inside the trans != null check, so trans is
        // non-null here. This path marks rollback-only, then rethrows an EJBException as is, hands
        // back a RemoteException unchanged, and wraps anything else.
        if (containerTransactionContext && (status == Status.STATUS_ACTIVE)) {
            AmbryThread.getCurrentSession().getAgiServer().errlog(
                "Callback Method Exception: " + ex);
            try {
                trans.setRollbackOnly();
            } catch (SystemException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel() == 0) ? "handleCallbackExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            try {
                setBean(null);
            } catch (RemoteException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                    (m_container.debugLevel() == 0) ? "handleCallbackExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            if(ex instanceof EJBException)
                throw (EJBException)ex;
            else if(ex instanceof RemoteException)
                return (RemoteException)ex;
            return new RemoteException(
                (m_container.debugLevel() == 0) ? ex.getMessage() : Misc.getStackTrace(ex), ex);
        }
        // No active transaction, or the status query failed: the bean is dropped and the home
        // translates the exception.
        AmbryThread.getCurrentSession().getAgiServer().errlog(
            "Callback Method Exception: " + ex);
        try {
            setBean(null);
        } catch (RemoteException x) {
            return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                (m_container.debugLevel() == 0) ? "handleCallbackExceptions" : Misc.getStackTrace(ex),
                m_info.getBeanClassName()), x);
        }
        return m_home.filterExceptions(ex);
    }

    /**
     * Same three-way choice as handleCallbackExceptions, for exceptions from business methods,
     * with two differences on the container-context path. It also accepts a transaction already
     * marked for rollback, and it rolls back through the transaction manager instead of only
     * marking the transaction.
     */
    protected RemoteException handleSystemExceptions(Throwable ex) {
        TransactionManager tm = AgTransactionManager.getTransactionManager();
        // The stack trace is printed only when the debug level is above 0.
        if(m_container.debugLevel() > 0)
            ex.printStackTrace();
        Transaction trans = null;
        int status = 5; // STATUS_UNKNOWN
        boolean containerTransactionContext = false;
        try {
            trans = tm.getTransaction();
            status = tm.getStatus();
            if(trans != null) {
                AgiTransactionContext tctx =
                    m_container.getTransactionContext(trans);
                if(tctx != null)
                    containerTransactionContext =
                        tctx.getContainerTransactionContext();
            }
        } catch (Exception x) {
        }
        if (!containerTransactionContext &&
            ((trans != null) && (status == Status.STATUS_ACTIVE))) {
            AmbryThread.getCurrentSession().getAgiServer().errlog(
                "Business Method Exception: " + ex);
            try {
                trans.setRollbackOnly();
            } catch (SystemException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK,
                    (m_container.debugLevel() == 0) ? "handleSystemExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            try {
                setBean(null);
            } catch (RemoteException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                    (m_container.debugLevel() == 0) ? "handleSystemExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            // The message is ex.getMessage() at debug level 0 and the full stack trace otherwise;
            // the callback handler's matching path always uses the stack trace.
            throw new TRANSACTION_ROLLEDBACK(
                (m_container.debugLevel() == 0) ? ex.getMessage() : Misc.getStackTrace(ex),
                9998, CompletionStatus.COMPLETED_MAYBE);
        }
        if (containerTransactionContext &&
            ((status == Status.STATUS_ACTIVE) || (status == Status.STATUS_MARKED_ROLLBACK))) {
            AmbryThread.getCurrentSession().getAgiServer().errlog(
                "Business Method Exception: " + ex);
            try {
                // Under JTA, rollback leaves the thread with no current transaction, which is the
                // condition the two-argument overload checks for afterwards.
                tm.rollback();
            } catch (SystemException x) {
                // Unlike the other failure messages, this one always names the method, whatever
                // the debug level.
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_ROLLBACK,
                    "handleSystemExceptions", m_info.getBeanClassName()), x);
            }
            try {
                setBean(null);
            } catch (RemoteException x) {
                return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                    (m_container.debugLevel() == 0) ? "handleSystemExceptions" : Misc.getStackTrace(ex),
                    m_info.getBeanClassName()), x);
            }
            // Missing-entity and missing-object errors are translated by the home instead of
            // becoming TRANSACTION_ROLLEDBACK, even though the transaction has already been rolled
            // back.
            if (ex instanceof NoSuchEntityException || ex instanceof NoSuchObjectException)
                return m_home.filterExceptions(ex);
            throw new TRANSACTION_ROLLEDBACK(
                (m_container.debugLevel() == 0) ? ex.getMessage() : Misc.getStackTrace(ex),
                9998, CompletionStatus.COMPLETED_MAYBE);
        }
        AmbryThread.getCurrentSession().getAgiServer().errlog(
            "Business Method Exception: " + ex);
        try {
            setBean(null);
        } catch (RemoteException x) {
            return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE,
                (m_container.debugLevel() == 0) ? "handleSystemExceptions" : Misc.getStackTrace(ex),
                m_info.getBeanClassName()), x);
        }
        return m_home.filterExceptions(ex);
    }

    /**
     * Wraps handleSystemExceptions for callers holding a completion action from checkEJBBegin.
     * With a null action it only logs and lets the home translate the exception: there is no
     * rollback and no setBean(null).
     */
    protected RemoteException handleSystemExceptions(Throwable ex, AgoEJBCompletionAction action) {
        if(m_container.debugLevel() > 0)
            ex.printStackTrace();
        if(action == null) {
            AmbryThread.getCurrentSession().getAgiServer().errlog(
                "Business Method Exception: " + ex);
            return m_home.filterExceptions(ex);
        }
        try {
            return handleSystemExceptions(ex);
        } finally {
            // If the transaction was rolled back, the action no longer has one to complete
            int txAction = action.getTxAction();
            // Example: an action set to TX_COMMIT_RESUME whose transaction was rolled back above
            // finds no current transaction, so it becomes TX_RESUME with the action's stored
            // transaction. TX_COMMIT in the same case becomes TX_NO_ACTION. Other actions are left
            // alone, and this runs even when the delegate throws.
            if(txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME || txAction == AgoEJBCompletionAction.TX_COMMIT) {
                TransactionManager tm = AgTransactionManager.getTransactionManager();
                Transaction trans = null;
                try {
                    // A failed query leaves trans null, so it also downgrades the action.
                    trans = tm.getTransaction();
                } catch (Exception x) {}
                if(trans == null)
                    if(txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME)
                        action.setTxAction(AgoEJBCompletionAction.TX_RESUME,
                            action.getTransaction());
                    else action.setTxAction(AgoEJBCompletionAction.TX_NO_ACTION);
            }
        }
    }

    /**
     * Calls inc with the same stat on up to three counters: the home's, the owning jar's and the
     * container's. Each is skipped when its holder or its statistics object is null.
     */
    protected void incrementStats(int stat) {
        AgiStatistics stats = null;
        if(m_home != null) {
            stats = m_home.getHomeStatistics();
            if (stats != null) stats.inc(stat);

            stats = m_home.getOwnerJarStatistics();
            if (stats != null) stats.inc(stat);
        }
        if(m_container != null) {
            stats = m_container.getEjbContainerStatistics();
            if (stats != null) stats.inc(stat);
        }
    }

    public abstract boolean isIdentical(EJBObject rRef) throws RemoteException;

    /**
     * True when the thread has a current transaction, whatever its status; a transaction manager
     * failure becomes a RemoteException rather than false.
     */
    protected boolean isInTransaction() throws RemoteException {
        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction trans = null;
        try {
            trans = tm.getTransaction();
            return (trans == null) ? false : true;
        } catch (Exception x) {
            throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
        }
    }

    public abstract void remove() throws RemoteException, RemoveException;

    /**
     * The handlers above pass null here; a failure is reported under the discard-bean-instance
     * message.
     */
    public abstract void setBean(EnterpriseBean bean) throws RemoteException;
}
