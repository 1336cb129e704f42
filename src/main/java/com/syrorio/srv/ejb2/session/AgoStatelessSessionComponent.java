package com.syrorio.srv.ejb2.session;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Transaction type codes used at begin: 1 suspends any caller transaction, 2 joins one if present,
 * 3 joins or starts one, 4 always starts a new one, 5 requires one, 6 forbids one, and 7 suspends
 * any caller transaction for the bean to manage its own.
 */
public abstract class AgoStatelessSessionComponent extends AgoSessionComponent {
    
    /**
     * Prepare the call at the start of the method: security, pooled context,
     * transaction, class loader and invocation context.
     */
    protected void checkEJBBegin(AgoCompletionAction action, int methodIndex, int txType) throws CreateException {
        
        // Order matters: security is checked before a pooled context is taken, and the transaction
        // is set up before the bean's class loader is installed.
        try {
            // need to set the class loader
            Thread th = Thread.currentThread();
            // The caller's class loader is recorded before it is replaced so checkEJBEnd can
            // restore it.
            action.initialize(th.getContextClassLoader());
            
            // setup the callback context
            action.setBeanEnvironmentMeta(m_home.getBeanInfo().getEnvironmentMeta());
            
            // check if the user is allowed to access this method
            m_home.checkSecurityBegin(action, methodIndex);
            
            // get the context to be used by this call.
            action.setContext(((AgoStatelessSessionHome)m_home).getStatelessContext());
            
            // now check transaction
            try {
                checkTransactionBegin(action, txType);
            } catch (EJBException te) {
                // the call will not continue, so the pooled context goes back now
                ((AgoStatelessSessionHome)m_home).putStatelessContext((AgoStatelessSessionContext)action.getContext());
                throw te;
            }
            
            // need to set the class loader
            ClassLoader cl = m_info.getClassLoader();
            // The loader is set only when it differs from the current one.
            if (! cl.equals(th.getContextClassLoader()))
                th.setContextClassLoader(cl);
                
            // if we got the context now we can continue with the aspect
            action.setContinue();
            
            // create the invocation context object to be used by the bean
            action.setInvocationContext(m_icMgr.createInvocationContext(m_info.getResourceReferences(), 1));
            
            // update stats
            m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_INVOKE);
            // These invoke counters are reached only when every begin step succeeded.
            m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_INVOKE);
            m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_INVOKE);
            
        } catch(EJBException e) {
            // update stats
            m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_REJECT);
            // TransactionRequiredLocalException is an EJBException, so a missing required
            // transaction also counts as a reject. A CreateException from the pool skips these
            // counters.
            m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REJECT);
            m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REJECT);
            AgoEJB2Debug.traceException(e);
            // checkEJBEnd skips the end steps of a call that did not begin, so the login contexts
            // pushed above are popped here.
            if (!action.getContinue())
                m_home.checkSecurityEnd(action);
            // The exception is rethrown so the call never reaches the bean.
            throw e;
        }
    }
    
    /**
     * Check transactions at the end of the method. This includes committing or
     * rolling back a transaction
     */
    protected void checkEJBEnd(AgoCompletionAction action) {
        
        // An EJBException raised while ending is stored on the action instead of being thrown, so
        // the cleanup in finally always runs.
        try {
            // check to see if there was a system exception; 
            // we need to create the correct exception based on interface
            if (action.hasSystemException())
                action.setSystemException(m_home.handleSystemExceptions(action));
            
            // check to see if we can continue or we had a error
            if (action != null && action.getContinue()) {
                // This must be the pooled context taken in checkEJBBegin; it is returned to the
                // pool only after the transaction has ended.
                AgoStatelessSessionContext ctxt = (AgoStatelessSessionContext)action.getContext();
                
                // check security
                m_home.checkSecurityEnd(action);
                
                // check transaction
                checkTransactionEnd(action);
                
                // release the context back to the pool 
                ((AgoStatelessSessionHome)m_home).putStatelessContext(ctxt);
            }
        } catch (EJBException ex) {
            // Security, transaction end or pool return failed, and the call reports this as its
            // system exception.
            action.setSystemException(ex);
        } finally {
            // Cleanup always runs, even when begin stopped before setContinue.
            action.restoreBeanEnvironmentMeta();
            ClassLoader cl = m_info.getClassLoader();
            ClassLoader ocl = action.getRestoreClassLoader();
            // The caller's class loader is restored only if the bean's loader differs from it.
            if (! cl.equals(ocl))
                Thread.currentThread().setContextClassLoader(ocl);

            AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();
            // Only the invocation context this call created is deactivated; another active context
            // is left alone.
            if (invCtxt != null && invCtxt.equals(action.getInvocationContext()))
                m_icMgr.deActivateInvocationContext(true);
        }
    }
    
    /**
     * Handle transaction aspects at the start of the method. This includes
     * checking to see what the transaction aspect is and doing the appropriate
     * management.
     * 
     * @exception TransactionRequiredLocalException If a required transaction is missing
     */
    protected void checkTransactionBegin(AgoCompletionAction action, int txType) {

        TransactionManager tm = AgTransactionManager.getTransactionManager();
        AgiTransactionContext tctx = null;

        try {
            // A null value means the thread has no transaction.
            Transaction currTrans = tm.getTransaction();
            if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2))
                m_home.dumpTransactionBegin("SessionComponent", txType);
            
            switch(txType) {
                case 1: {

                    //-- this requires us to suspend currTrans, if there is one
                    if ( currTrans != null ) {
                        // set the return action
                        action.setTxAction(AgoCompletionAction.TX_RESUME, currTrans);
                        // Action 1 tells checkTransactionEnd to resume the suspended transaction.
                        tm.suspend();
                    }
                    break;
                }
                case 2: {
                    //-- if transaction exists, add this bean to the context
                    if ( currTrans != null ) 
                        action.pushContainerTransactionContext(currTrans, m_container);
                    // The tx action stays unset here, so checkTransactionEnd pops this context by
                    // default.
                    break;
                }
                case 3: {
                    //-- if there is no transaction, this req. us to begin a  
                    //-- new transaction for this call
                    if ( currTrans == null ) {

                        // no transaction so start new one and add this bean
                        //-- to the context
                        tm.begin();
                        // The transaction just begun is read back so a container context can be
                        // created for it.
                        Transaction newTrans = tm.getTransaction();
                        m_container.createTransactionContext(newTrans);
                        tctx = m_container.getTransactionContext(newTrans);
                        // Action 4 tells checkTransactionEnd to commit or roll back this
                        // container-started transaction.
                        tctx.setContainerStartedTransaction(true);
                        action.setTxAction(AgoCompletionAction.TX_COMMIT);
                        
                    } else 
                        action.pushContainerTransactionContext(currTrans, m_container);
                    break;
                }
                case 4: {
                    //  if there is an transaction context, we must suspend it
                    //  and then create a new one
                    if (currTrans != null) {
                        // Action 3 means: finish the new transaction, then resume the suspended
                        // one.
                        action.setTxAction(AgoCompletionAction.TX_COMMIT_RESUME, currTrans);
                        tm.suspend();
                    } else {
                        action.setTxAction(AgoCompletionAction.TX_COMMIT);
                    }
                    
                    // start a new transaction and add this bean
                    //-- to the context
                    tm.begin();
                    Transaction newTrans = tm.getTransaction();
                    m_container.createTransactionContext(newTrans);
                    tctx = m_container.getTransactionContext(newTrans);
                    tctx.setContainerStartedTransaction(true);
                    break;
                }
                // A TransactionRequiredLocalException is not caught here and reaches the caller as
                // an EJBException.
                case 5: {
                    //-- we cannot have a null transaction; if we have one, 
                    //-- need to add it to the context
                    if ( currTrans == null )
                        throw new TransactionRequiredLocalException();

                    // transaction exists so add this bean to the context
                    action.pushContainerTransactionContext(currTrans, m_container);
                    break;
                }
                case 6: {
                    //-- if null, this is ok, but if not, we err
                    if ( currTrans != null )
                        EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "NEVER", null);
                    break;
                }
                case 7: {
                    //-- we suspend the transaction if there is one and have
                    //-- an action to resume it when we leave
                    action.setTxAction(AgoCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED, currTrans);
                    if (currTrans != null) 
                        tm.suspend();
                    break;              
                }
                default:
                    break;
            }
        } catch (SystemException x) {
                // Transaction manager failures are wrapped as an EJBException with code 9.
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
        catch (NotSupportedException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
    }
    
    /**
     * Handle transaction aspects at the end of the method. This includes
     * checking the action that needs to be performed, and taking the
     * appropriate action like committing or rolling back.
     */
    protected void checkTransactionEnd(AgoCompletionAction action) {
        
        TransactionManager tm = null;
        try {
            tm = AgTransactionManager.getTransactionManager();
            Transaction currTrans = tm.getTransaction();
            if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2))
                m_home.dumpTransactionEnd("SessionComponent", action);
            // Codes 1 to 5 are set in checkTransactionBegin; an unset code means the call joined
            // the caller's transaction or had none.
            switch(action.getTxAction()) {
                case AgoCompletionAction.TX_RESUME: {
                    // we suspended the transaction earlier, now we just 
                    // need to resume the transaction and return
                    tm.resume(action.getTransaction());
                    break;
                }
                case AgoCompletionAction.TX_SUSPEND_RESUME: {
                    // resume the transaction suspended earlier
                    tm.resume(action.getTransaction());
                    break;
                }
                case AgoCompletionAction.TX_COMMIT_RESUME: {
                    //-- finish the transaction started for this call, then
                    //-- resume the one suspended before it.
                    int st;             
             
                    try {
                        if ( currTrans == null )
                            throw new TransactionRequiredLocalException();                   
                    
                        // A transaction marked for rollback is rolled back, not committed. Commit
                        // can still raise RollbackException, which is wrapped below.
                        st = currTrans.getStatus();
                        if (st == Status.STATUS_MARKED_ROLLBACK) 
                            tm.rollback();
                        else
                            tm.commit();                        
                    } finally {
                            // The suspended caller transaction is resumed even if commit or
                            // rollback throws.
                            tm.resume(action.getTransaction());
                    }
                    break;
                }
                case AgoCompletionAction.TX_COMMIT: {
                    if ( currTrans == null )
                        throw new TransactionRequiredLocalException();
                    
                    int st = currTrans.getStatus();
                    if (st == Status.STATUS_MARKED_ROLLBACK) {
                        tm.rollback();
                    } else {
                        tm.commit();
                    }
                    break;
                }
                case AgoCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED: {
                    // a bean-managed transaction still open here is an
                    // application error: log it, roll it back and fail the call.
                    if (currTrans != null) {
                        // With action 5 the bean managed its own transaction, so one still open on
                        // return is rolled back and the call fails with code 20.
                        AmbryThread.getCurrentSession().getAgiServer()
                                           .errlog(new StringBuffer("Application error: Stateless Bean ")                                     
                                                   .append(m_info.getBeanName())
                                                   .append(" must commit the transaction before the business method returns.")
                                                   .toString());
                        try {
                            tm.rollback();
                            EJBUtil.throwEJBException(EJB2Rsrc.ERR_BEAN_UNCOMMITTED, 
                                             new StringBuffer("Session bean ")
                                                 .append(m_info.getBeanName())
                                                 .toString(), 
                                              null);
                        } finally {
                            // the caller's suspended transaction is resumed even when the call fails
                            if (action.getTransaction() != null)
                                tm.resume(action.getTransaction());
                        }
                    }
                    
                    Transaction trans = action.getTransaction();
                    // Resume happens only if a caller transaction was suspended at begin.
                    if (trans != null)
                        tm.resume(action.getTransaction());
                    break;
                }
                default:
                     if (currTrans != null) {
                         // This undoes the pushContainerTransactionContext from begin; nothing was
                         // pushed when there was no transaction.
                         action.popContainerTransactionContext(currTrans, m_container);
                    }
                    break;
            }
        } catch (SystemException x) {
                // Commit, rollback and resume failures are all wrapped as an EJBException with
                // code 9.
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch(RollbackException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (HeuristicRollbackException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (HeuristicMixedException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        } catch (InvalidTransactionException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
    }
    
    // Nothing to do here.
    public void removeEJB(AgoCompletionAction action)
        throws RemoveException
     {
     }

}
