/*
 * Runs the container side of each call on a stateful session bean object: checkEJBBegin and
 * checkEJBEnd bracket the business method and share one AgoCompletionAction, which carries the
 * session context, the saved class loader, the invocation context and the transaction step to
 * undo. checkTransactionBegin picks a transaction behaviour from an integer type and records in
 * the action what checkTransactionEnd must do afterwards: resume, commit or pop a joined context.
 * The bean's own transaction is kept in the context's m_beanTrans across calls and checked against
 * the caller's. Subclasses supply the key used to find the session context in the home, and
 * removeEJB ends the bean and drops that context.
 */
package com.syrorio.srv.ejb2.session;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class AgoStatefulSessionComponent extends
        AgoSessionComponent {

    /**
     * Rejects a call that would run outside the bean's open transaction: a beanTx in any status
     * other than none, committed or rolled back (for example active or marked for rollback) makes
     * the call fail with ERR_BEAN_IN_TRANSACTION, while a null beanTx passes.
     */
    private void checkBeanTxContext(Transaction beanTx)
            throws javax.transaction.SystemException {
        if (beanTx != null) {
            int status = beanTx.getStatus();
            if ((status != Status.STATUS_NO_TRANSACTION)
                    && (status != Status.STATUS_COMMITTED)
                    && (status != Status.STATUS_ROLLEDBACK)) {
                EJBUtil.throwEJBException(EJB2Rsrc.ERR_BEAN_IN_TRANSACTION, m_info
                        .getBeanName());
            }
        }
    }

    /**
     * Like checkBeanTxContext, but an open bean transaction is accepted when the caller arrives in
     * that same transaction (by equals), so repeated calls within one transaction pass while a
     * call from a different transaction fails.
     */
    private void checkCallerTx(Transaction beanTx, Transaction callerTx)
            throws javax.transaction.SystemException {
        if (beanTx != null) {
            int status = beanTx.getStatus();
            if ((status != Status.STATUS_NO_TRANSACTION)
                    && (status != Status.STATUS_COMMITTED)
                    && (status != Status.STATUS_ROLLEDBACK)) {
                if (!beanTx.equals(callerTx)) {
                    EJBUtil.throwEJBException(EJB2Rsrc.ERR_BEAN_IN_TRANSACTION, m_info
                            .getBeanName());
                }
            }
        }
    }

    /**
     * Must be paired with checkEJBEnd on the same action; any failure leaves as an EJBException
     * after the steps already taken have been undone.
     */
    protected void checkEJBBegin(AgoCompletionAction action, int methodIndex,
            int txType) {

        // held and txBegun record how far the begin got, so the catch block undoes only the steps
        // that actually ran.
        AgoStatefulSessionContext held = null;
        boolean txBegun = false;

        try {
            Thread th = Thread.currentThread();
            // initialize takes the caller's class loader, which checkEJBEnd reads back through
            // getRestoreClassLoader to put on the thread again.
            action.initialize(th.getContextClassLoader());

            AgoSessionBeanInfo info = (AgoSessionBeanInfo) m_home.getBeanInfo();
            action.setBeanEnvironmentMeta(info.getEnvironmentMeta());

            // Throws NoSuchObjectLocalException, an EJBException, when the key has no context;
            // held is still null then, so the catch releases nothing.
            AgoStatefulSessionContext ctxt = locateSessionContext();
            action.setContext(ctxt);

            ctxt.checkIfValid();
            ctxt.checkCallerBegin();
            held = ctxt;

            m_home.checkSecurityBegin(action, methodIndex);

            action.setInvocationContext(ctxt.activateInvocationContext());

            // txBegun stays false if this throws part way, which is why the catch also checks the
            // recorded tx action: type 1 or 4 may already have suspended the caller's transaction.
            checkTransactionBegin(action, txType);
            txBegun = true;

            // For recoverable beans the context and its key bytes are registered against the
            // transaction the call now runs in, which after checkTransactionBegin may be a
            // container-started one rather than the caller's.
            if (info.isRecoverableBean()) {
                try {
                    Transaction currTrans = AgTransactionManager
                            .getTransactionManager().getTransaction();
                    if (currTrans != null) {
                        // Register the transaction
                        info
                                .getContainer()
                                .getServer()
                                .getSessBeanRecoveryMgr()
                                .registerSessionBeanRecovery(
                                        currTrans,
                                        ctxt,
                                        ((AgoStatefulSessionKey) getKey())
                                                .toByteArray());
                    }
                } catch (javax.transaction.SystemException x) {
                    EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE,
                            x);
                } catch (RollbackException x) {
                    EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE,
                            x);
                }
            }

            // Switches the thread to the bean's class loader only when it differs; checkEJBEnd
            // restores the caller's one.
            ClassLoader cl = m_info.getClassLoader();
            if(!cl.equals(th.getContextClassLoader()))
                th.setContextClassLoader(cl);
                        
            // The continue flag tells checkEJBEnd that begin completed, so the end steps for
            // security, transaction and the caller hold run only in that case.
            action.setContinue();

            m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_INVOKE);
            m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_INVOKE);
            m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_INVOKE);

        } catch (EJBException e) {
            m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_REJECT);
            m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REJECT);
            m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REJECT);
            AgoEJB2Debug.traceException(e);

            // checkEJBEnd skips the end steps of a call that did not begin, so what was taken
            // above is given back here: the login contexts pushed, a transaction suspended or
            // begun, and the caller hold.
            if (held != null) {
                m_home.checkSecurityEnd(action);
                if (txBegun || action.getTxAction() != AgoCompletionAction.TX_NO_ACTION) {
                    try {
                        checkTransactionEnd(action);
                    } catch (EJBException ex) {
                        AgoEJB2Debug.traceException(ex);
                    }
                }
                held.checkCallerEnd();
            }
            throw e;
        }
    }

    /**
     * Completes a call started by checkEJBBegin. A failure here is not thrown but stored on the
     * action as its system exception, and the finally block restores the environment meta, class
     * loader and invocation context even when begin failed.
     */
    protected void checkEJBEnd(AgoCompletionAction action) {

        try {
            // A system exception raised by the business method is replaced by whatever the home's
            // handling returns before the end steps run.
            if (action.hasSystemException())
                action.setSystemException(m_home
                        .handleSystemExceptions(action));

            if (action.getContinue()) {
                AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) action
                        .getContext();

                m_home.checkSecurityEnd(action);

                checkTransactionEnd(action);

                if (ctxt != null)
                    ctxt.checkCallerEnd();
            }
        } catch (EJBException ex) {
            action.setSystemException(ex);
        } finally {
            action.restoreBeanEnvironmentMeta();
            ClassLoader cl = m_info.getClassLoader();
            ClassLoader ocl = action.getRestoreClassLoader();
            if(!cl.equals(ocl))
                Thread.currentThread().setContextClassLoader(ocl);
            
            // Deactivates only when the active invocation context is the one this call activated,
            // leaving any other active context in place.
            AgiInvocationContext invCtxt = m_icMgr
                    .getActiveInvocationContext();
            if (invCtxt != null
                    && invCtxt.equals(action.getInvocationContext())) {
                m_icMgr.deActivateInvocationContext(false);
            }
        }
    }

    /**
     * Non-tx methods of container-managed beans skip all transaction work, while bean-managed
     * beans always go through. Each case records in the action the undo step for
     * checkTransactionEnd, and each case that runs the call in a transaction stores it in
     * m_beanTrans.
     */
    protected void checkTransactionBegin(AgoCompletionAction action, int txType) {

        if (action.isNonTxMethod() && !m_info.isBeanManagedTransaction())
            return;

        TransactionManager tm = AgTransactionManager.getTransactionManager();

        AgiTransactionContext tctx = null;

        try {
            AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) action
                    .getContext();

            // m_beanTrans is the transaction the bean was last left in; the checks below compare
            // it with the caller's so a bean is not used from two transactions at once.
            Transaction beanTx = ctxt.m_beanTrans;

            Transaction currTrans = tm.getTransaction();

            if (AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_TRANSACTION))
                m_home.dumpTransactionBegin("SessionComponent", txType);

            switch (txType) {
            // The caller's transaction is saved with TX_RESUME so checkTransactionEnd puts it back
            // on the thread after the call.
            case 1:
                // Suspend the caller tx, if any, and run without one
                checkBeanTxContext(beanTx);

                if (currTrans != null) {
                    action.setTxAction(AgoCompletionAction.TX_RESUME, currTrans);
                    tm.suspend();
                }
                break;

            // Begins a transaction when the caller has none, marks it container-started and
            // records TX_COMMIT so the end commits it; otherwise joins the caller's transaction
            // and pushes its container context, which the default end branch pops.
            case 3:
                if (currTrans == null) {
                    checkBeanTxContext(beanTx);

                    // create a new transaction
                    tm.begin();

                    Transaction newTrans = tm.getTransaction();

                    m_container.createTransactionContext(newTrans);

                    tctx = m_container.getTransactionContext(newTrans);

                    tctx.setContainerStartedTransaction(true);

                    action.setTxAction(AgoCompletionAction.TX_COMMIT);

                    ctxt.m_beanTrans = newTrans;
                } else {
                    checkCallerTx(beanTx, currTrans);

                    action.pushContainerTransactionContext(currTrans,
                            m_container);

                    ctxt.m_beanTrans = currTrans;
                }
                break;

            // Always runs in a new transaction. Example: a caller in T1 gives TX_COMMIT_RESUME
            // with T1, T1 is suspended, T2 is begun and stored in m_beanTrans; at the end T2 is
            // committed, or rolled back if marked, and T1 resumed.
            case 4:
                checkBeanTxContext(beanTx);

                if (currTrans != null) {
                    action.setTxAction(AgoCompletionAction.TX_COMMIT_RESUME,
                            currTrans);
                    tm.suspend();
                } else
                    action.setTxAction(AgoCompletionAction.TX_COMMIT);

                // create a new transaction
                tm.begin();

                Transaction newTrans = tm.getTransaction();

                m_container.createTransactionContext(newTrans);
                tctx = m_container.getTransactionContext(newTrans);
                tctx.setContainerStartedTransaction(true);

                ctxt.m_beanTrans = newTrans;
                break;

            case 2:
                // Supports - if transaction then join else none
                if (currTrans != null) {
                    checkCallerTx(beanTx, currTrans);

                    action.pushContainerTransactionContext(currTrans,
                            m_container);

                    ctxt.m_beanTrans = currTrans;
                } else {
                    checkBeanTxContext(beanTx);
                }
                break;

            // The caller's transaction, possibly null, is saved before suspending so the end can
            // resume it; the bean's transaction left open by an earlier call is then put back on
            // the thread.
            case 7:
                // Suspend the caller tx, if any, and resume the bean's own tx
                action.setTxAction(AgoCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED, currTrans);

                if (currTrans != null) {
                    tm.suspend();
                }

                if (ctxt.m_beanTrans != null) {
                    tm.resume(ctxt.m_beanTrans);
                }
                break;

            // TransactionRequiredLocalException is an EJBException, so checkEJBBegin's catch still
            // releases the caller hold and security.
            case 5:
                // All work must be done in current tx
                if (currTrans == null) {
                    throw new TransactionRequiredLocalException();
                }
                checkCallerTx(beanTx, currTrans);
                action.pushContainerTransactionContext(currTrans, m_container);
                ctxt.m_beanTrans = currTrans;
                break;

            // Fails as soon as the caller has a transaction, before the bean's own transaction is
            // checked.
            case 6:
                if (currTrans != null) {
                    EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED,
                            "NEVER", null);
                }
                checkBeanTxContext(beanTx);
                break;
            }
            // Skipped for type 7, where the bean runs its own transaction. The isRegistered flag
            // makes the synchronization registration and afterBegin happen once per context even
            // when later calls join the same transaction; any failure, including one from
            // afterBegin, becomes TRANSACTION_MANAGER_FAILURE.
            if (txType != 7
                    && ctxt.getSessionSync() != null) {
                Transaction trans = tm.getTransaction();

                if (trans != null) {

                    try {
                        if (!ctxt.isRegistered()) {

                            trans.registerSynchronization(ctxt.getSessionSync());

                            ctxt.setRegistered(true);
                            // Notify the bean that a transaction has begun
                            ctxt.afterBegin();
                        }
                    } catch (Exception x) {
                        EJBUtil.throwEJBException(
                                EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
                    }
                }
            }
        } catch (javax.transaction.SystemException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (javax.transaction.NotSupportedException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (InvalidTransactionException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
    }

    /**
     * Undoes what checkTransactionBegin recorded in the action's tx action and rethrows a stored
     * session synchronization exception; checked transaction-manager exceptions become
     * EJBException.
     */
    protected void checkTransactionEnd(AgoCompletionAction action) {

        TransactionManager tm = null;

        if (action.isNonTxMethod() && !m_info.isBeanManagedTransaction())
            return;

        try {
            AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) action
                    .getContext();

            tm = AgTransactionManager.getTransactionManager();

            Transaction currTrans = tm.getTransaction();

            if (AgoEJB2Debug.isDebug(AgoEJB2Debug.EJB_TRANSACTION))
                m_home.dumpTransactionEnd("SessionComponent", action);
            
            switch (action.getTxAction()) {
            case AgoCompletionAction.TX_RESUME:
                tm.resume(action.getTransaction());
                break;

            case AgoCompletionAction.TX_SUSPEND_RESUME:
                tm.resume(action.getTransaction());
                break;

            case AgoCompletionAction.TX_COMMIT_RESUME:
                try {
                    // No current transaction means the one begun at call start is no longer on the
                    // thread; the call fails, but the finally still resumes the caller's
                    // transaction.
                    if (currTrans == null) { 
                        throw new TransactionRequiredLocalException();                    
                    }

                    // m_beanTrans is cleared before completion so the bean is not seen as still in
                    // this transaction even if commit throws.
                    ctxt.m_beanTrans = null;

                    // A transaction marked rollback-only is rolled back instead of committed, so
                    // no RollbackException comes from commit in that case.
                    if (currTrans.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                        // Current transaction is in rollback mark only - 
                        // abort the bean tx.
                        tm.rollback();
                    } else {
                        tm.commit();
                    }
                } finally {
                    tm.resume(action.getTransaction());
                }
                break;

            case AgoCompletionAction.TX_COMMIT:
                if (currTrans == null) {
                    throw new TransactionRequiredLocalException();                   
                }
                ctxt.m_beanTrans = null;

                if (currTrans.getStatus() == Status.STATUS_MARKED_ROLLBACK) {

                    // Current transaction is in rollback mark only - 
                    // abort the bean tx.
                    tm.rollback();
                } else {
                    tm.commit();
                }
                break;

            case AgoCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED:
                // Stores whatever transaction the bean left on the thread, or null if the bean
                // completed it, so the next call of this type resumes it; the caller's saved
                // transaction is then put back.
                ctxt.m_beanTrans = currTrans;

                if (currTrans != null) {
                    tm.suspend();
                }
                Transaction trans = action.getTransaction();
                if (trans != null) {
                    tm.resume(action.getTransaction());
                }
                break;

            default:
                // Reached for TX_NO_ACTION: pops the container context pushed when the call joined
                // the caller's transaction in types 2, 3 or 5.
                if (currTrans != null) {
                    action.popContainerTransactionContext(currTrans, m_container);
                }
                break;
            }
            
            // An exception stored on the context by session synchronization is thrown only after
            // the thread's transaction state has been restored; the finally clears it so it cannot
            // surface in a later call.
            if (ctxt.m_sessSyncException != null) {
                throw (EJBException)ctxt.m_sessSyncException;
            }
        } catch (javax.transaction.SystemException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (RollbackException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (HeuristicRollbackException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (HeuristicMixedException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (InvalidTransactionException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } finally {
            /*
             * Make sure the SessionSynchronization exception is null to prevent
             * it from hanging around
             */
            AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) action
            .getContext();
            ctxt.m_sessSyncException = null;
        }
    }

    /**
     * Must return an AgoStatefulSessionKey: locateSessionContext and removeEJB cast it, and
     * recovery registration calls toByteArray on it.
     */
    protected abstract Object getKey();

    protected AgoStatefulSessionContext locateSessionContext() {

        AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) ((AgoStatefulSessionHome) m_home)
                .getContext((AgoStatefulSessionKey) getKey());

        if (ctxt == null) {
            throw new NoSuchObjectLocalException(EJBUtil
                    .getString(EJB2Rsrc.ERR_NO_SESSION_OBJECT_EXISTS));
        }
        return ctxt;
    }

    public void removeEJB(AgoCompletionAction action) throws RemoveException {

        AgoStatefulSessionContext ctxt = (AgoStatefulSessionContext) action
                .getContext();

        Transaction trans = ctxt.m_beanTrans;
        int status = Status.STATUS_NO_TRANSACTION;
        try {
            if (trans != null)
                status = trans.getStatus();
        } catch (javax.transaction.SystemException x) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
        // Removal is refused with RemoveException while the bean's transaction is in any status
        // other than none, rolled back, committed or marked rollback, for example active; a
        // failure to read the status becomes an EJBException instead.
        if (trans != null
                && (status != Status.STATUS_NO_TRANSACTION)
                && (status != Status.STATUS_ROLLEDBACK)
                && (status != Status.STATUS_COMMITTED)
                && (status != Status.STATUS_MARKED_ROLLBACK)) {
            throw new RemoveException(EJB2Rsrc.getIC().buildMessage(
                    EJB2Rsrc.ERR_BEAN_IN_TRANSACTION, m_info.getBeanName(), null));
        }

        SessionBean bean = ((AgoSessionContext) ctxt).getBean();

        try {
            // Any exception from ejbRemove goes through the home's handling and is thrown before
            // the handle and bean are cleared, so the context stays registered in the home.
            bean.ejbRemove();
        } catch (Exception ex) {
            throw m_home.handleSystemExceptions(ex, ctxt);
        }

        ((AgoSessionContext) ctxt).m_handle = null;
        ((AgoSessionContext) ctxt).setBean(null);

        ((AgoStatefulSessionHome) m_home)
                .removeContext((AgoStatefulSessionKey) getKey());
    }
}
