package com.syrorio.srv.ejb2.base;

import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.daemon.ServerHandler;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.ejb.EJBException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.TransactionRequiredLocalException;
import javax.ejb.TransactionRolledbackLocalException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Base implementation of the EJB home objects.  Provides the container
 * callbacks run before and after each home method invocation, and the
 * system exception handling for home-based operations.
 */
public abstract class AgoHome extends AgoEJBBase 
{
    protected AgoRemoteLocalBeanInfo m_info;
    protected AgoStatistics m_stats;

    
    /**
     * Called at the beginning of each method invocation.  Sets up the
     * bean environment, security, invocation context and transaction, and
     * switches the thread context classloader to the bean's classloader.
     * 
     * @param action      The completion action for this invocation.
     * @param methodIndex The index of the invoked method.
     * @param txType      The transaction type.
     */
    protected void checkEJBBegin(AgoCompletionAction action, int methodIndex, int txType)
    {
        // The current context loader is captured before line 58 may replace it, so that
        // checkEJBEnd can put it back through getRestoreClassLoader.
        Thread th = Thread.currentThread();
        action.initialize(th.getContextClassLoader());
        action.setBeanEnvironmentMeta(m_info.getEnvironmentMeta());
        
        // Security runs before the invocation context and the transaction are set up. setContinue
        // is reached only if every step returns normally. If a step throws part-way, checkEJBEnd
        // skips the security and transaction end steps, and handleSystemExceptions takes its
        // not-set-up path.
        checkSecurityBegin(action, methodIndex);
        action.setInvocationContext(
            m_icMgr.createInvocationContext(
                m_info.getResourceReferences(), m_info.getInstanceType()));
        checkTransactionBegin(action, txType);

        // The thread loader is replaced only when it differs from the bean's loader. When it
        // already matches, the thread is left untouched.
        ClassLoader cl = m_info.getClassLoader();
        if (!cl.equals(th.getContextClassLoader()))
            th.setContextClassLoader(cl);
        action.setContinue();
    }


    /**
     * Called after the actual bean invocation.
     *
     * Handles any pending system exception, finishes security and transaction
     * processing, and restores the bean environment, the thread context
     * classloader and the invocation context.
     *
     * No exceptions are thrown by this routine since any exceptions that are
     * to be returned to the client are captured in the completion action.
     *
     * @param action the action to be performed
     */
    protected void checkEJBEnd(AgoCompletionAction action)
    {
        try {
            // A pending system exception is converted first, because handleSystemExceptions may
            // rewrite the transaction action that checkTransactionEnd reads next.
            if (action.hasSystemException())
                action.setSystemException(handleSystemExceptions(action));

            // Only an invocation that finished checkEJBBegin unwinds its security and transaction
            // state.
            if (action.getContinue()) {
                checkSecurityEnd(action);
                checkTransactionEnd(action);
            }
        } catch (EJBException ex) {
            // An EJBException from the end steps replaces any system exception converted above, so
            // the client sees the later failure.
            action.setSystemException(ex);
        } finally {
            // These restores run even when the end steps throw, so the thread never keeps the
            // bean's environment or loader after the call.
            action.restoreBeanEnvironmentMeta();
            ClassLoader cl = getClassLoader();
            ClassLoader ocl = action.getRestoreClassLoader();
            // The comparison is against the bean's loader, the one installed in checkEJBBegin. If
            // the saved loader was already the bean's, nothing changes.
            if (!cl.equals(ocl))
                Thread.currentThread().setContextClassLoader(ocl);

            AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();
            // The context is deactivated only when the active context is the one created for this
            // invocation; any other active context is left alone.
            if (invCtxt != null && invCtxt.equals(action.getInvocationContext()))
                m_icMgr.deActivateInvocationContext(action.getDestroyInvCtxt());
        }
    }


    /**
     * Does transaction management prior to entering the bean.
     * 
     * @param action The current working transaction action.
     * @param txType The transaction type.
     */
    protected abstract void checkTransactionBegin(AgoCompletionAction action, int txType);
    
    
    /**
     * Called during post-EJB invocation processing, but before leaving the 
     * EJB container.  Completes or resumes the transaction as required.
     * 
     * @param action  The currently executing completion action.
     */
    public void checkTransactionEnd(AgoCompletionAction action)
    {
        TransactionManager tm = null;

        try {    
            tm = AgTransactionManager.getTransactionManager();
            Transaction trans = tm.getTransaction();

            if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2))
                dumpTransactionEnd("Home", action);
                
            // Actions 1 and 2 only resume the saved transaction. Action 3 completes the current
            // transaction and resumes the saved one even if completion throws. Action 4 completes
            // without resuming anything. Any other value hands a still-associated transaction to
            // popContainerTransactionContext.
            switch(action.getTxAction()) {
            case AgoCompletionAction.TX_RESUME:
            case AgoCompletionAction.TX_SUSPEND_RESUME:
                tm.resume(action.getTransaction());
                break;

            case AgoCompletionAction.TX_COMMIT_RESUME:
                try {
                    if (trans == null)
                        throw new TransactionRequiredLocalException();

                    // A rollback-only transaction is rolled back rather than committed. With no
                    // current transaction, TransactionRequiredLocalException is thrown; it is not
                    // caught below.
                    if (trans.getStatus() == Status.STATUS_MARKED_ROLLBACK)
                        tm.rollback();
                    else
                        tm.commit();
                } finally {
                    tm.resume(action.getTransaction());
                }
                break;

            case AgoCompletionAction.TX_COMMIT:
                if (trans == null)
                    throw new TransactionRequiredLocalException();

                if (trans.getStatus() == Status.STATUS_MARKED_ROLLBACK)
                    tm.rollback();
                else
                    tm.commit();
                break;
                
            default:
                if (trans != null)
                    action.popContainerTransactionContext(trans, m_container);
            }
        } catch(SystemException se) {
            // Every checked JTA failure goes through the same EJBUtil.throwEJBException call with
            // code 9.
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
        } catch(RollbackException rb) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, rb);
        } catch(HeuristicRollbackException hre) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, hre);
        } catch(HeuristicMixedException hme) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, hme);
        } catch(InvalidTransactionException ite) {
            EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, ite);
        }
    }

    
    /**
     * Returns the bean description for this bean type.
     * 
     * @return The bean description.
     */
    public AgoBeanInfo getBeanInfo()
      { return m_info; }


    /**
     * Returns the ClassLoader of this bean type.
     * 
     * @return The classloader that loaded this bean type.
     */
    protected ClassLoader getClassLoader() {
        return m_info.getClassLoader();
    }


    /**
     * Returns the statistics of this bean type.
     * 
     * @return The list of statistics.
     */
    public AgoStatistics getHomeStatistics()
      { return m_stats; }


    
    /**
     * Handles the system exception held by the completion action.  If the
     * invocation did not get fully set up, the bean is destroyed (unless it
     * is stateless) and the exception is wrapped directly; otherwise the
     * general exception handling is used.  Afterwards, if no transaction is
     * active any more, the pending transaction action is adjusted.
     * 
     * @param action  The AgoCompletionAction for this thread.
     * @return        Exception to throw to the client.
     */
    public EJBException handleSystemExceptions( AgoCompletionAction action )
    {
        try {
            // getContinue is false when checkEJBBegin did not finish. Here non-stateless beans are
            // destroyed and the exception is wrapped directly, with no rollback marking and no
            // error log. An EJBException is returned as is, and any other Exception becomes its
            // cause.
            if( !action.getContinue() ) {
                if( action.getContext() != null && !m_info.isStatelessBean() ) 
                    action.getContext().destroyBean();
                Throwable th = action.getSystemException();
                if (th instanceof EJBException)
                    return (EJBException)th;
                if( th instanceof Exception )
                    return new EJBException( (Exception) th );
                if( th instanceof Throwable )
                    return new EJBException(th.getMessage() );
            }
            return handleSystemExceptions( action.getSystemException(), action.getContext() );
        } finally {
            // This runs on both paths. If action 3 or 4 no longer has a current transaction, for
            // example because it was rolled back below, action 3 drops to 1 (resume only). Action
            // 4 drops to 0, whose default branch does nothing without a transaction. Either way
            // checkTransactionEnd does not throw TransactionRequiredLocalException.
            int txAction = action.getTxAction();
            if( txAction == AgoCompletionAction.TX_COMMIT_RESUME || txAction == AgoCompletionAction.TX_COMMIT ) {
                TransactionManager tm = AgTransactionManager.getTransactionManager();
                Transaction trans = null;
                // If reading the transaction fails, trans stays null and the action is downgraded
                // as well.
                try {
                    trans = tm.getTransaction();
                } catch( Exception x ) {
                    AgoEJB2Debug.traceException( x );
                }
                if( trans == null ) {
                    if( txAction == AgoCompletionAction.TX_COMMIT_RESUME )
                        action.setTxAction( AgoCompletionAction.TX_RESUME, action.getTransaction() );
                    else
                        action.setTxAction( AgoCompletionAction.TX_NO_ACTION );
                }
            }
        }
    }
    
    
    /**
     * Basic exception handling for home-based operations.
     * 
     * @param ex      Exception to handle.
     * @param ctxt    EJBContext which contains the affected bean.
     * @return        Exception to throw to the client presentation layer.
     */    
    public EJBException handleSystemExceptions(Throwable ex, AgoEJBContext ctxt) {

        // Every exception is traced and written to the server error log, and the affected bean is
        // destroyed whatever the transaction state.
        AgoEJB2Debug.traceException(ex);
        TransactionManager tm = AgTransactionManager.getTransactionManager();

        // Since an exception occured casually check on Tx status..
        Transaction trans = null;
        // If the lookup below fails, status stays STATUS_UNKNOWN. That sends the exception down
        // the branch that does not mark for rollback.
        int status = Status.STATUS_UNKNOWN;
        boolean isContainerStartedTx = false;
        
        try {
            trans = tm.getTransaction();
            status = tm.getStatus();
            if (trans != null) {
                AgiTransactionContext tctx = m_container.getTransactionContext(trans);
                if (tctx != null)
                    isContainerStartedTx = tctx.isContainerStartedTransaction();
            }
        } catch (Exception x) {
            AgoEJB2Debug.traceException(x);
        }
        ((ServerHandler)m_container.getServer()).errlog(ex.toString());
        
        // Destroy the current bean so that a new one is used next time.
        if (ctxt != null)
            ctxt.destroyBean();
                
        // If the container started the Tx for a container-managed bean, or
        // there is no active Tx, the exception is returned without marking
        // the Tx for rollback.
        if ((isContainerStartedTx && !m_info.isBeanManagedTransaction()) ||
            trans == null || status != Status.STATUS_ACTIVE ) 
        {
            // A transaction the container started, still active or already rollback-only, is
            // rolled back here. If that rollback fails, the client gets the rollback failure with
            // code 10 instead of the original exception.
            if (isContainerStartedTx && (status == Status.STATUS_ACTIVE ||
                                         status == Status.STATUS_MARKED_ROLLBACK)) {
                try {
                    tm.rollback();
                } catch (Exception x) {
                    AgoEJB2Debug.traceException(x);
                    return (new EJBException(
                        EJBUtil.buildMessage(EJB2Rsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK, 
                                             AgoEJB2Debug.getStackTrace(x), m_info.getBeanClassName()), x));
                }
                return ((ex instanceof EJBException) ? (EJBException)ex : 
                    (new EJBException(AgoEJB2Debug.getStackTrace(ex),
                                      ((ex instanceof Exception) ? (Exception)ex : null))));
            } else {
                // The exception is returned unchanged if it is an EJBException. Otherwise its
                // stack trace becomes the message, and a non-Exception Throwable is wrapped with a
                // null cause.
                return ((ex instanceof EJBException) ? (EJBException)ex : 
                    (new EJBException(AgoEJB2Debug.getStackTrace(ex),
                                      ((ex instanceof Exception) ? (Exception)ex : null))));
            }
        } else {
            // Mark the tx as rollback-only.
            try {
                // The caller's active transaction is marked so that it cannot commit. If marking
                // fails, the failure is returned with code 10.
                trans.setRollbackOnly();
            } catch (Exception x) {
                AgoEJB2Debug.traceException(x);
                return (new EJBException(
                    EJBUtil.buildMessage(EJB2Rsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK, 
                                         AgoEJB2Debug.getStackTrace(x), m_info.getBeanClassName()), x));
            }

            // NoSuchObjectLocalException passes through unchanged for both transaction kinds.
            if (ex instanceof NoSuchObjectLocalException) {
                return ((NoSuchObjectLocalException) ex);
            }

            // Check the bean type.
            if (m_info.isBeanManagedTransaction()) {
                // A bean-managed bean gets the original exception. A container-managed bean gets a
                // new TransactionRolledbackLocalException that carries no cause.
                return ((ex instanceof EJBException) ? (EJBException)ex : 
                   (new EJBException(AgoEJB2Debug.getStackTrace(ex),
                                      ((ex instanceof Exception) ? (Exception)ex : null))));
            } else {
                // Container managed tx: report the rollback to the client.
                return(new TransactionRolledbackLocalException());
            }
        }
    }
    
    
    /**
     * Sets the bean description to be used for this bean type.
     * 
     * @param info    Bean description to use.
     */
    public void setBeanInfo(AgoBeanInfo info) {
        // The info must be an AgoRemoteLocalBeanInfo, or this cast throws ClassCastException.
        m_info = (AgoRemoteLocalBeanInfo)info;
    }
}
