package com.syrorio.srv.ejb2.session;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.base.AgiLocalComponent;
import com.syrorio.srv.ejb2.base.AgiPooledContextFactory;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * AgoStatelessSessionHome provides an abstract class implementing the methods
 * needed for Remote or Local Stateless Session Beans. It handles the common
 * stuff and defers the rest.
 *
 * @see AgoStatelessSessionComponent
 * @see AgoStatelessSessionContext
 */

public abstract class AgoStatelessSessionHome
    extends AgoSessionHome
    implements AgiPooledContextFactory {

    /**
     * Ends home method calls. Unlike the component version, no context may have been attached, so
     * the pool return is guarded.
     */
    protected void checkEJBEnd(AgoCompletionAction action) {
        
        try {
            
            // check to see if there was a system exception; 
            // we need to create the correct exception based on interface
            if (action.hasSystemException())
                action.setSystemException(handleSystemExceptions(action));
            
            // check to see if we can continue or we had a error
            if (action != null && action.getContinue()) {
                
                // check security
                checkSecurityEnd(action);
                
                // check transaction
                checkTransactionEnd(action);

                // check to see if a context was associated with the call, and
                // if so, clean up and put it back in the queue
                AgoSessionContext ctxt = (AgoSessionContext)action.getContext();
                // A context is attached only when createBean ran for this call.
                if (ctxt != null)
                    putStatelessContext(ctxt);
            } 
            
        } catch (EJBException ex ) {
            // Errors while ending are recorded on the action rather than thrown, so the cleanup in
            // finally still runs.
            action.setSystemException(ex);
        } finally {

            action.restoreBeanEnvironmentMeta();

            ClassLoader cl = getClassLoader();
            ClassLoader ocl = action.getRestoreClassLoader();
            // The caller's class loader is restored only when the home's loader differs from it.
            if (! cl.equals(ocl))
                Thread.currentThread().setContextClassLoader(ocl);

            AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();
            // Only the invocation context belonging to this call is deactivated.
            if (invCtxt != null && invCtxt.equals(action.getInvocationContext()))
                m_icMgr.deActivateInvocationContext(true);
        }
    }

    /**
     * checkTransactionBegin based on transaction policy.
     * 
     * @exception TransactionRequiredLocalException If a required transaction is missing
     */
    protected void checkTransactionBegin(AgoCompletionAction action, int txType) {

        TransactionManager tm = AgTransactionManager.getTransactionManager();
        AgiTransactionContext tctx = null;

        try {
            Transaction currTrans = tm.getTransaction();
            if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2))
                dumpTransactionBegin("SessionHome", txType);
                    
            switch(txType) {
                case 1: {

                    //-- this requires us to suspend currTrans, if there is one
                    if ( currTrans != null ) {
                        // set the return action
                        action.setTxAction(AgoCompletionAction.TX_RESUME, currTrans);
                        tm.suspend();
                    }
                    break;
                }
                case 2: {
                    //-- if transaction exists, add this bean to the context
                    if ( currTrans != null ) 
                        action.pushContainerTransactionContext(currTrans, m_container);
                    break;
                }
                case 3: {
                    //-- if there is no transaction, this req. us to begin a  
                    //-- new transaction for this call
                    if ( currTrans == null ) {

                        // no transaction so start new one and add this bean
                        //-- to the context
                        tm.begin();
                        Transaction newTrans = tm.getTransaction();
                        m_container.createTransactionContext(newTrans);
                        // set the return action
                        action.setTxAction(AgoCompletionAction.TX_COMMIT);
                        tctx = m_container.getTransactionContext(newTrans);
                        tctx.setContainerStartedTransaction(true);
                        
                    } else 
                        action.pushContainerTransactionContext(currTrans, m_container);
                    break;
                }
                case 4: {
                    //  if there is an transaction context, we must suspend it
                    //  and then create a new one
                    if (currTrans != null) {
                        // Action 3 means: finish the new transaction, then resume the caller's.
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
                    
                    if (currTrans != null) {
                        // Unlike the component, the action is set only when something was actually
                        // suspended.
                        action.setTxAction(AgoCompletionAction.TX_SUSPEND_RESUME, currTrans);
                        tm.suspend();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (SystemException x) {
                // Transaction manager failures become an EJBException with code 9.
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
        catch (NotSupportedException x) {
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x);
        }
    }



    /**
     * Return an instance of the bean, taken from a pooled context
     * which is attached to the call.
     */
    protected SessionBean
    createBean(AgoCompletionAction action)
        throws CreateException
    {
        // The pooled context is attached to the action so checkEJBEnd returns it to the pool.
        AgoSessionContext ctxt = getStatelessContext();
        action.setContext(ctxt);
        return ctxt.getBean();
    }

    /**
     * Create a context instance for the session.
     */
    public AgoEJBContext
    createContext()
        throws CreateException
    {
        AgoStatelessSessionContext ctxt =
            new AgoStatelessSessionContext(m_info);

        // The bean gets its context before resources are set and before ejbCreate, so ejbCreate
        // can use both.
        SessionBean bean = createBeanInternal();
        setSessionContext(bean, ctxt);

        // set references
        initializeContext(ctxt);

        // create
        try {
            Method ejbCreateMethod =
                m_info.getBeanClass()
                      .getMethod("ejbCreate", null);
            ejbCreateMethod.invoke(bean, null);
        }
        catch ( IllegalAccessException ex ) {
            EJBUtil.throwEJBException(ex);
        }
        catch ( NoSuchMethodException ex ) {
            EJBUtil.throwEJBException(ex);
        }
        catch ( InvocationTargetException ex ) {
            AgoEJB2Debug.traceException(ex);
            Throwable target = ex.getTargetException();
            if ( target instanceof CreateException ) {
                // CreateException and EJBException from ejbCreate are rethrown unchanged.
                throw (CreateException)target;
            }
            else if ( target instanceof EJBException ) {
                throw (EJBException)target;
            }
            else if ( target instanceof RemoteException ) {
                // A RemoteException is wrapped with its cause; any other throwable below keeps
                // only its message.
                throw new EJBException((Exception)target);
            }
            else if ( target != null ) {
                throw new EJBException(target.getMessage());
            }
            else {
                EJBUtil.throwEJBException(ex);
            }
        }

        ((AgoSessionContext)ctxt).setEjbCreated();
        return ctxt;
    }

    /**
     * EJB Context destruction callback.
     */
    public void destroyContext(AgoEJBContext ctxt) 
    {
        // clear the sessionBean from the context
        ((AgoStatelessSessionContext)ctxt).destroyBean();
    }

    /**
     * Return a local component for the bean; the key is not used
     * for stateless sessions.
     */
    public AgiLocalComponent
    findLocalComponent(Object key, String className)
    {
        // Key and className are ignored; every call creates a new local component.
        return (AgiLocalComponent)createLocalSessionComponent();
    }

    /**
     * Initialize the context with resources.
     */
    protected abstract void initializeContext(AgoSessionContext ctxt); 

    /**
     * Get a context for the call to the stateless session bean.
     */
    protected AgoStatelessSessionContext getStatelessContext()
        throws CreateException
    {
        AgoStatelessSessionContext ctxt;

        // Contexts come from the bean info's free pool.
        ctxt = (AgoStatelessSessionContext)m_info.getFreeContext();
        return ctxt;
    }

    /**
     * Release the context for a later call.
     */
    protected void putStatelessContext(AgoSessionContext ctxt)
    {
        // The bean is passed back with its context when it is returned to the pool.
        m_info.putFreeContext(ctxt, ctxt.getBean());
    }

}
