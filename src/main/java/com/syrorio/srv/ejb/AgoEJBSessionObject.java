package com.syrorio.srv.ejb;

import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.HandleImpl;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;
import javax.ejb.Handle;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.TransactionRequiredException;

/**
 * <code>AgoEJBSessionObject</code> is the abstract class that serves as the EJBOBject for
 * all descendant (session) beans. It holds the reference
 * to the <code>AgoEJBSessionHome</code> factory. 
 * This class provides the implementation of the 
 * <code>EJBObject</code> interface methods.
 */
public abstract class AgoEJBSessionObject extends AgoEJBObject
{ Handle m_handle;

    /**
     * Constructs a session bean object.
     */
    protected AgoEJBSessionObject()
    throws RemoteException
    {  super(null,null,null); }
    

    /**
     * Checks if another thread with the same session is in the middle of a method call, 
     * since that would not be allowed for a <CODE>Session Bean</CODE>. Makes sure that
     * the current method call will be the one allowed.
     * 
     * @throws RemoteException
     */
    protected void checkCallerBegin()
    throws RemoteException
    {
        // Only stateful beans have a helper; without one locateBeanHelper throws
        // NoSuchObjectException instead of returning null.
        AgoEJBSessionBean beanHelper = locateBeanHelper();
        beanHelper.checkCallerBegin();
    }

    /**
     * Releases the hold on the calling thread for the method call just completed.
     * 
     * @throws RemoteException
     */
    protected void checkCallerEnd()
    throws RemoteException
    {
        // Releases the per-helper caller hold taken by checkCallerBegin, so the next call on this
        // session can enter.
        AgoEJBSessionBean beanHelper = locateBeanHelper();
        beanHelper.checkCallerEnd();
    }

    /**
     * The entry point for all method calls on <CODE>Session</CODE> beans. 
     * Checks the security, transaction settings, and determines whether the
     * calls are allowed.
     * 
     * @param methodIndex  index of public method dispatched in <CODE>_access</CODE>.
     * @param txType current transactional state of method dispatched.
     * @throws RemoteException
     * @return AgoEJBCompletionAction
     */
    protected AgoEJBCompletionAction checkEJBBegin(int methodIndex, int txType)
    throws RemoteException
    {  AgoEJBCompletionAction action = null;
       AgoEJBSessionBean heldHelper = null;
       boolean txBegun = false;
        // Any RemoteException from the steps below, including TransactionRequiredException, is
        // counted as a rejection and rethrown. The invoke counter is only bumped once every check
        // has passed.
        try
        {  AgoEJBSessionBean beanHelper = null;
           // Captured before anything on the thread changes, so checkEJBEnd can put the caller's
           // java:comp environment back.
           MetaData threadEnv = AmbryThread.getJavaCompEnvMeta();
            // if not a stateless bean, obtain the bean instance, and check caller
            // since the beanHelper is shared it has to be unique for each thread
            // which means only one thread can be acting upon this bean at a time
            if( !super.m_info.isStatelessBean() )
            {  beanHelper = locateBeanHelper();
                // Validity is checked before the caller hold is taken. Once checkCallerBegin
                // succeeds, the hold is released by checkEJBEnd through the helper stored on the
                // action, or in the catch below if begin fails.
                beanHelper.checkIfValid();
                beanHelper.checkCallerBegin();
                heldHelper = beanHelper;
            }
            // store current session, which for statefull beans will spawn no new session
            // but for stateless, due to working with other Ambrys and a syncTx call
            // the thread we are currently in - is now working on behalf of a business method
            // from another session
            AgiSession curSess= AmbryThread.getCurrentSession();
            // now check if we can enter bean
            Principal principal = super.m_home.checkSecurityBegin(methodIndex);
            // save the deployment unit classloader for this thread
            Thread th = Thread.currentThread();
            // The thread's context classloader is saved here, before it may be replaced further
            // down, so checkEJBEnd can restore it.
            action = new AgoEJBCompletionAction( principal,curSess,th.getContextClassLoader() );
            // save off current java comp environment in case call is coming from another server
            // ie remember, current thread is now acting on behalf of another session
            action.setOldThreadEnvMeta(threadEnv);
            // establish correct java comp environment for incoming call
            action.setBeanEnvironmentMeta( super.m_info.getEnvironmentMeta() );
            // push bean helper onto action stack
            if( !super.m_info.isStatelessBean() )
               action.setBeanHelper(beanHelper);
            else // set locatable bean onto action stack
               action.setBean( ((AgoEJBSessionHome)super.m_home).getStatelessBean() );
            // check on transaction for bean
            checkTransactionBegin( action,txType );
            txBegun = true;
            // if stateful session bean and recoverable and in a transaction register
            // for recovery
            if( !super.m_info.isStatelessBean() && super.m_info.isRecoverableBean() )
            {
                try
               {
                   // Read after checkTransactionBegin, so a transaction the container has just
                   // begun is also registered for recovery.
                   Transaction currTrans = AgTransactionManager.getTransactionManager().getTransaction();
                   if( currTrans != null  )
                   {
                        super.m_container.getServer().getSessBeanRecoveryMgr().registerSessionBeanRecovery(
                                currTrans, beanHelper, ((AgoEJBSessionHome)super.m_home).getObjId() );
                   }
                }
                catch( SystemException x )
                {
                   // A SystemException, or a RollbackException for a transaction already marked
                   // for rollback, surfaces as RemoteException and so counts as a rejected call.
                   throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x );
                }
                catch( RollbackException x )
                { 
                   throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x );
                }
            } // end if
            // ensure that the correct classloader is set up for incoming bean method
            ClassLoader cl = super.m_home.getClassLoader();
            // The context loader is switched only when it differs, which saves a thread write on
            // calls already on the home's loader.
            if( !cl.equals(th.getContextClassLoader()) )
               th.setContextClassLoader(cl);
            // good to go
            action.setContinue();
            // setContinue marks the action as fully set up; checkEJBEnd does nothing for an action
            // without it.
            incrementStats(AgoEjbHomeStats.EJBOBJ_INVOKE);
        }
        catch( RemoteException e )
        {  incrementStats(AgoEjbHomeStats.EJBOBJ_REJECT);
           // checkEJBEnd is never reached, so a transaction suspended or begun above is ended here.
           if( action != null && (txBegun || action.getTxAction() != AgoEJBCompletionAction.TX_NO_ACTION) )
           {  try
              {  checkTransactionEnd(action); }
              catch( RemoteException x ) { }
           }
           if( heldHelper != null ) heldHelper.checkCallerEnd();
           if( action != null && action.getBean() != null )
              ((AgoEJBSessionHome)super.m_home).putStatelessBean( (SessionBean) action.getBean() );
           // On failure no action is returned, so the caller has nothing to pass to checkEJBEnd.
           throw e;
        }
        return action;
    }

    /**
     * Perform any post method call transactional processing/termination
     * as required.
     * Reset Ambry Context Info, people are counting on it
     * 
     * @param action which has all temp completion information
     *  from the method(i.e. principal, ambry session, SessionBeanHelper, tx information).
     * @throws RemoteException
     */
    protected void checkEJBEnd( AgoEJBCompletionAction action )
    throws RemoteException
    {
        // A null action, or one that never reached setContinue, means begin did not finish, so
        // there is no hold, transaction or environment to undo.
        if( action != null && action.getContinue() )
        { 
            // SessionBeanHelper for statefull session beans ONLY
            AgoEJBSessionBean beanHelper = (AgoEJBSessionBean) action.getBeanHelper();
            // release the thread being used on behalf of this business method
           if( beanHelper != null )  beanHelper.checkCallerEnd();
           // check security end processing
           super.m_home.checkSecurityEnd( action.getPrincipal() );
           // invoke transaction manager end processing
           checkTransactionEnd( action );
            // if stateless session bean return to stateless pool
            if( super.m_info.isStatelessBean() )
               ((AgoEJBSessionHome)super.m_home).putStatelessBean( (SessionBean) action.getBean() );
            // restore environment settings for this bean
            action.restoreBeanEnvironmentMeta();
            // remember the current session associated with this thread for the invoked method call
            AgiSession delSession = AmbryThread.getCurrentSession();
            // restore saved off session to this thread, for processing by another ambry or returning
            // to Framework
            AmbryThread.setCurrentSession(action.getRestoreSession(),action.getOldThreadEnvMeta());
            // remove the ambry session, EJBSession
            super.m_container.getServer().removeEJBSession(delSession);
            // restore previous classloader, could be a local bean object
            ClassLoader cl = super.m_home.getClassLoader();
            // begin only replaced the loader when it differed from the home's, so the saved loader
            // is put back only in that case.
            ClassLoader ocl = action.getRestoreClassLoader();
            if( !cl.equals(ocl) )
            {  Thread.currentThread().setContextClassLoader(ocl); }
        } // end if we can happen
    }

    /**
     * Checks and allows the invoked method to
     * either continue with the transaction associated
     * with this thread or create a new one or suspend
     * the current transaction if required.
     * 
     * @param txType transactional type associated with invoked method.
     * @throws TransactionRequiredException
     * @throws RemoteException
     */
    protected void checkTransactionBegin( AgoEJBCompletionAction action,int txType )
    throws TransactionRequiredException, RemoteException
    {  TransactionManager tm = AgTransactionManager.getTransactionManager();
       // For stateless beans the helper is null; every use of it below is guarded by
       // isStatelessBean.
       AgoEJBSessionBean beanHelper = (AgoEJBSessionBean) action.getBeanHelper();
       AgiTransactionContext tctx = null;
       try
       {  Transaction currTrans = tm.getTransaction();
            // txType selects the transaction handling. The code set with setTxAction tells
            // checkTransactionEnd what to do: 1 resume the suspended caller transaction, 3 commit
            // the new transaction then resume the caller's, 4 commit only, 5 bean-managed cleanup.
            switch( txType )
            {  case 1:
               {  // if we are in a transaction suspend it and remember to resume it
                  // A caller transaction is detached for the duration of the method and resumed at
                  // the end.
                  if( currTrans != null )
                  {  action.setTxAction(AgoEJBCompletionAction.TX_RESUME,currTrans);
                     tm.suspend();
                  }
                  break;
               }
               // Runs in the caller's transaction if there is one, otherwise with none.
               case 2:
               {  // if we are in a transaction
                  // push it onto thread and save it in action, if need be
                  if( currTrans != null )
                  {  action.pushContainerTransactionContext(currTrans,super.m_container); }
                  break;
               }
               case 3:
               {  // if we are not in a transaction then begin one
                  // and associate this transaction with container
                  if( currTrans == null )
                  {  tm.begin();
                     // The transaction begun here gets a container-owned context, and action 4
                     // makes checkTransactionEnd commit it.
                     Transaction newTrans = tm.getTransaction();
                     super.m_container.createTransactionContext(newTrans);
                     tctx = super.m_container.getTransactionContext(newTrans);
                     tctx.setContainerTransactionContext(true);
                     action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);
                  }
                  else // push it onto thread and save it in action, if need be
                     action.pushContainerTransactionContext(currTrans,super.m_container);
                  break;
               }
               // The caller's transaction, if any, is suspended before begin, so tm.begin does not
               // meet an existing transaction on the thread. Action 3 commits the new transaction
               // then resumes the old one; action 4 only commits.
               case 4:
               {  // if we are in a transaction suspend the current one and remember to enable it
                  // if need be
                  if( currTrans != null )
                  {  action.setTxAction(AgoEJBCompletionAction.TX_COMMIT_RESUME,currTrans);
                     tm.suspend(); 
                  }
                  else
                     action.setTxAction(AgoEJBCompletionAction.TX_COMMIT);
                  // now begin new transaction, and associate new tranaction with container
                  tm.begin();
                  Transaction newTrans = tm.getTransaction();
                  super.m_container.createTransactionContext(newTrans);
                  tctx = super.m_container.getTransactionContext(newTrans);
                  tctx.setContainerTransactionContext(true);
                  break;
               }
               case 5:
               {  if( currTrans == null )
                  {  if( super.m_container.debugLevel() > 0 )
                     {  System.out.println("AgoEJBSessionObject: transaction is mandatory and we don't have one, show stack trace");
                        Thread.dumpStack();
                     }
                    // TransactionRequiredException is a RemoteException, so checkEJBBegin counts
                    // this as a rejected call.
                    throw new TransactionRequiredException();
                  }
                  // push it onto thread and save it in action
                  else
                     action.pushContainerTransactionContext(currTrans,super.m_container);
                    break;
               }
               // Any incoming transaction makes the call fail.
               case 6:
               {  if( currTrans != null )
                  {  String xMsg = m_IC.getString(EJBRsrc.ERR_TX_NEVER_NOT_ALLOWED);
                        throw new RemoteException(xMsg);
                  }
                    break;
               }
               case 7:
               {  // remember the transaction we started with and detach it from the thread
                  // The caller's transaction, which may be null, is stored under action 5 so it
                  // can be resumed at the end. A stateful bean's own transaction left open by an
                  // earlier call is put back on the thread, so a bean-managed transaction can span
                  // several calls.
                  action.setTxAction(AgoEJBCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED,currTrans);
                  if( currTrans != null )
                     tm.suspend();
                  // if not a stateless bean, resume the previous transaction if any
                  // was used in a bean method
                  if( !super.m_info.isStatelessBean() && beanHelper.m_beanTrans != null )
                     tm.resume(beanHelper.m_beanTrans);
                    break;
               }
            } // end switch
            // if container managed and a transaction is active, we remember to jam a sessSynch
            // onto the transaction if some methods has requested one
            if( !super.m_info.isStatelessBean() && txType != 7 && beanHelper.getSessionSync() != null )
            {  // since tx may have been set above, get it here
               // Re-read because cases 3 and 4 may have begun a transaction. The synchronization
               // is registered on the first call that runs inside one. Stateless beans are excluded
               // because setBean rejects those implementing SessionSynchronization, and txType 7
               // is excluded.
               Transaction trans = tm.getTransaction(); 
               if( trans != null && !trans.equals(beanHelper.m_syncTrans) )
               {  // associate the session bean's synchronization object with the transaction
                  try
                  {  trans.registerSynchronization( beanHelper.getSessionSync() ); }
                  catch( Exception x )
                  {  throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE),x); }
                  beanHelper.m_syncTrans = trans;
                  // Notify the bean that it now takes part in a transaction
                  beanHelper.afterBegin();
               }
            }
       }
       catch( SystemException x )
       { throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE),x); }
       catch( NotSupportedException x )
       { throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE),x); }
    }

    /**
     * Perform the transactional semantics of committing or
     * rolling back a transaction, and resuming the previous
     * transaction if one was suspended.
     * 
     * @throws TransactionRequiredException
     * @throws RemoteException
     */
    protected void checkTransactionEnd( AgoEJBCompletionAction action )
    throws RemoteException,
           TransactionRequiredException
    { AgoEJBSessionBean beanHelper = (AgoEJBSessionBean) action.getBeanHelper();
      // get transaction manager reference
      TransactionManager tm = null;
      Transaction currTrans;
      try
      {   tm = AgTransactionManager.getTransactionManager();
          // This is the transaction still on the thread when the business method returned, before
          // any resume below changes it.
          Transaction activeTrans = tm.getTransaction();
          // complete transaction and create transactional information for thread
          switch( action.getTxAction() )
          {  case AgoEJBCompletionAction.TX_COMMIT:
             { super.m_home.commitTransaction();
                break;
             }
             // The finally reattaches the caller's transaction even when the commit throws.
             case AgoEJBCompletionAction.TX_COMMIT_RESUME:
             {  // resume old TX and commit new TX, can only do if container managed as this is
                // created
                try
                { super.m_home.commitTransaction(); }
                finally
                {  tm.resume(action.getTransaction()); }
                break;
             }
             case AgoEJBCompletionAction.TX_RESUME:
             {  tm.resume(action.getTransaction());
                break;
             }
             case AgoEJBCompletionAction.TX_SUSPEND_RESUME:
             {  tm.resume(action.getTransaction());
                break;
             }
             // Bean-managed end. A stateless bean may not leave a transaction open, so it is
             // rolled back and the call fails. A stateful bean's open transaction is kept in
             // m_beanTrans and suspended, to be resumed on its next call.
             case AgoEJBCompletionAction.TX_SUSPEND_RESUME_BEAN_MANAGED:
             {
                   // a stateless bean must not leave a transaction open after the business method
                   if(  super.m_info.isStatelessBean() && activeTrans != null)
                   {
                       String msg = "Application error: Stateless Bean " + super.m_info.getBeanName()
                                    + " must commit the transaction before the business method returns." ;
                       AmbryThread.getCurrentSession().getAgiServer().errlog(msg);
                       tm.rollback();
                       if( action.getTransaction() != null )
                          tm.resume( action.getTransaction() );
                       throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_SESS_BEAN_UNCOMMITTED, super.m_info.getBeanName(), null));
                   }
                  // cache the active transaction for remembering later
                  if(!super.m_info.isStatelessBean())
                  {   beanHelper.m_beanTrans = activeTrans;
                      // if the current thread was associated with a transaction, detach it
                      // by suspending
                      if( activeTrans != null ) tm.suspend();
                  }
                  // we now need the transaction that was on the callers thread
                  // so if there was one, resume this transaction
                  Transaction  trans = action.getTransaction();
                  if( trans != null )
                     tm.resume( action.getTransaction() ); 
                  break;
             }
             // Covers action 0 and codes not listed above. Nothing is committed; any transaction
             // still on the thread is handed back to the container.
             default:
             {  // reassociate any transaction still on the thread with the container
                if(activeTrans != null )
                   action.popContainerTransactionContext(activeTrans,super.m_container);
                break;
             }
          } // end else switch
          // remember to warn client if a synchronization raised an exception
          if( !super.m_info.isStatelessBean() && beanHelper.m_sessSyncException != null )
             throw (RemoteException) beanHelper.m_sessSyncException;
      }
      catch( SystemException x )
      { throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE),x); }
      finally
      {  // remove any trace of a transaction between calls
         // Cleared in the finally so a synchronization error from this call is never reported on a
         // later one. The thread's current transaction is recorded on every exit path.
         if(!super.m_info.isStatelessBean())
            beanHelper.m_sessSyncException = null;
          // cache final transaction to clean and restore our thread state
          // there can be a tx here, if the old transaction was resumed
          try
          { currTrans = tm.getTransaction(); 
            AmbryThread.setCurrentTransaction(currTrans);
          }
          catch( Exception x )
          { throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE),x); }
      }
    }

    /**
     * Returns the <code>SessionBean</code> instance associated with this 
     * <code>EJBObject</code> instance.
     * 
     * @return Bean instance associated with this <code>EJBObject</code>.
     */
    public EnterpriseBean getBean( AgoEJBCompletionAction action )
    throws RemoteException
    { 
        EnterpriseBean bean = null;
        
        if( super.m_info.isStatelessBean() )
        {   AgoEJBSessionHome beanHome = (AgoEJBSessionHome)super.m_home;
            SessionBean sessionBean = (SessionBean) action.getBean();
        
            // A stateless instance is taken from the pool lazily and kept on the action;
            // checkEJBEnd puts it back into the pool.
            if( sessionBean == null )
            {   sessionBean = beanHome.getStatelessBean();
                action.setBean(sessionBean);
            }
            bean = sessionBean;
        }
        else
        {  // now retrieve bean from store
               AgoEJBSessionBean beanHelper = (AgoEJBSessionBean) action.getBeanHelper();
               bean = beanHelper.m_bean;
        }

        return bean;
    }

    /** 
     * Doesn't matter what type of session bean this client calls upon, will always
     * return an object that represents the user/bean mapping.
     * @return Handle
     * @throws RemoteException
     */
    public Handle getHandle()
    throws RemoteException
    { AgoEJBSessionHome beanHome = (AgoEJBSessionHome)super.m_home;

        // Every client of a stateless home gets the same handle, cached on this object and built
        // from the home's stateless object.
        if( super.m_info.isStatelessBean() )
        {  if( m_handle == null )
           {  beanHome.getObjId();
              try
              {  m_handle = (Handle) new HandleImpl(beanHome.m_ejbStatelessObject); }
              catch( Exception x )
              { x.printStackTrace(); throw new RemoteException(x.getMessage()); }
            }
            // return stateless handle
            return m_handle;
        }

        // not stateless, so look up the stateful bean and get its associated handle
        AgoEJBSessionBean beanHelper = locateBeanHelper();
        beanHelper.checkIfValid();
        // The stateful handle is built once from the home's object id and cached on the helper;
        // remove clears it.
        if( beanHelper.m_handle == null )
        {  byte[] oid = beanHome.getObjId(); // create reference and handle
            EJBObject ejbObject = null;
            try
            {  ejbObject = (EJBObject)((AgoEJBHome)beanHome).m_beanPOA.create_reference_with_id(oid,beanHome.m_sessionRepId ); 
               beanHelper.m_handle = (Handle) new HandleImpl(ejbObject);
            }
            catch( Exception x )
            { x.printStackTrace(); throw new RemoteException(x.getMessage()); }
        }
    
        return beanHelper.m_handle;
    }

    /**
     * Not applicable for session beans.
     * @return Object
     * @throws RemoteException
     */
    public Object getPrimaryKey()
    throws RemoteException
    { throw new RemoteException(m_IC.getString(EJBRsrc.ERR_NOPK_FOR_SB)); }

    /**
     * Process a system exception or runtime exception error.
     * Checks the transactional attribute of the bean that was 
     * being invoked to indicate a rollback on certain types of
     * errors. Returns a new remote exception containing
     * the specified error.
     * 
     * @param ex exception thrown while business method was executing.
     * @return remote exception wrapping the original exception.
     */
    protected RemoteException handleSystemExceptions( Throwable ex )
    {
      // return default exception filter handler for beans that are not
      // bean managed.
      if( super.m_container.debugLevel() > 0 )
        ex.printStackTrace();
      // Without bean-managed transactions the superclass's handling applies unchanged.
      if( !super.m_info.isBeanManagedTransaction() )
         return super.handleSystemExceptions(ex);
      // get bean helper and ensure we are ok
      AgoEJBSessionBean beanHelper = null;
      try
      {  if( !super.m_info.isStatelessBean() )
            beanHelper = locateBeanHelper();
      }
      catch( RemoteException x )
      {  return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_DISCARD_BEAN_INSTANCE, super.m_container.debugLevel() == 0 ? 
                              "handleSystemExceptions" :
                              Misc.getStackTrace(ex), super.m_info.getBeanClassName()), x);
      }
      // look into case of beanmanagedtransactions
      TransactionManager tm = AgTransactionManager.getTransactionManager();
      Transaction trans = null;
      // A failure reading the transaction or status is ignored, leaving STATUS_UNKNOWN, which is
      // handled as the no-active-transaction path.
      int status = Status.STATUS_UNKNOWN;
      try
      {  trans = tm.getTransaction();
         status = tm.getStatus();
      }
      catch( Exception x ) { }
      if( trans != null && status == Status.STATUS_ACTIVE )
      {  
         String msg = "System Exception: " + ex;
         AmbryThread.getCurrentSession().getAgiServer().errlog(msg);
         try 
         {  trans.setRollbackOnly(); }
         catch( SystemException x )
         {  return new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK, super.m_container.debugLevel() == 0 ? 
                              "handleSystemExceptions" :
                              Misc.getStackTrace(ex), super.m_info.getBeanClassName()),ex); 
         }      
         // After an error inside an active transaction, the stateful instance is discarded;
         // setBean(null) removes the helper from the home.
         try
         {  if( !super.m_info.isStatelessBean() )
               setBean(null);
         }
         catch( RemoteException xx ) { return xx; }
         if( ex instanceof RemoteException )
            return (RemoteException)ex;
         else
            // in debug mode send the full stack trace instead of only the message
            return new RemoteException(super.m_container.debugLevel() == 0 ? ex.getMessage() : Misc.getStackTrace(ex));
      }
      // no active transaction, so release the bean and filter the exception
      String msg = "System Exception: " + ex;
      AmbryThread.getCurrentSession().getAgiServer().errlog(msg);
      try
      {  if( !super.m_info.isStatelessBean() )
            setBean(null);
      }
      catch( RemoteException xx ) { return xx; }
      return super.m_home.filterExceptions(ex);
    }

    /**
     * Process a system exception or runtime exception error.
     * Checks the transactional attribute of the bean that was 
     * being invoked to indicate a rollback on certain types of
     * errors. Returns a new remote exception containing
     * the specified error.
     * 
     * @param ex exception thrown while business method was executing.
     * @return remote exception wrapping the original exception.
     */
    protected RemoteException handleSystemExceptions(Throwable ex,AgoEJBCompletionAction action)
    {
      if( super.m_container.debugLevel() > 0 )
        ex.printStackTrace();
      // nothing called and returned ok so restore thread and go
      if( action == null )
      {  String msg = "Business Method Exception: " + ex;
         // A null action means begin never completed, so there is no transaction or thread state
         // to repair, only the stateful instance to drop.
         AmbryThread.getCurrentSession().getAgiServer().errlog(msg);
         try
         {  if( !super.m_info.isStatelessBean() )
            {  locateBeanHelper();
               setBean(null);
            }
         }
         catch( RemoteException xx ) { }
         return super.m_home.filterExceptions(ex);
      }
      // process either callees exception processing 
      try
      {  RemoteException remoteEx = handleSystemExceptions(ex);
         // return correctly mapped exception
         return remoteEx;
      }
      finally // ensure that we restore thread to a correct state for next method investure
      {   // if we have begun a transaction, will rollback on errors,
          // so reflect that on the transaction
          // so that after a user continues, will have a started transactional
          // context NOT associated with thread
          int txAction = action.getTxAction();
          // If the container began the transaction (3 or 4) and it is no longer on the thread, the
          // action is downgraded so checkTransactionEnd does not commit a transaction that is
          // gone. 3 becomes 1, which only resumes the caller's transaction, and 4 becomes 0, the
          // default branch.
          if( txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME ||
              txAction == AgoEJBCompletionAction.TX_COMMIT )
          {  TransactionManager tm = AgTransactionManager.getTransactionManager();
                // the transaction may have been rolled back,
                // so we now need to change the action id to NOT fire off work on
                // a rolled back transactional
                Transaction trans = null;
                try
                {  trans = tm.getTransaction(); }
                catch( Exception x ) { }
                // this means we aborted and are no longer in a transaction
                // so we cannot notify any callbacks, and let the callee know that
                // we performed the rollback
                if( trans == null )
                   if( txAction == AgoEJBCompletionAction.TX_COMMIT_RESUME )
                      action.setTxAction( AgoEJBCompletionAction.TX_RESUME, action.getTransaction() );
                   else
                      action.setTxAction( AgoEJBCompletionAction.TX_NO_ACTION );
          }
      }
    }

    /**
     * Returns true if the specified <code>EJBObject</code> object is 
     * identical to this <code>EJBObject</code> object.  Returns false
     * if the specified object is null, or if the specified <code>EJBObject</<code>
     * object does not represent this <code>EJBObject</code> object.
     * 
     * @param obj The <code>EJBObject</code> to which to make the comparison.
     * @return true if the specified object is identical 
     *         to this <code>EJBObject</code> object.
     */
    public boolean isIdentical( EJBObject obj )
    throws RemoteException
    {  // tumble on whether this is a stateless or stateful bean since
        // could find a stateful for one and stateless for another
        
        if( obj == null )
            return false;
        
       // Stateless objects are compared only by the class name of their home, so any two objects
       // from homes of the same class are identical.
       if(  super.m_info.isStatelessBean() ) // test only for home
       {  if( super.m_home.m_ejbHome.getClass().getName().equals(obj.getEJBHome().getClass().getName()) )
            return true;
          else
            return false;
       }
       // this extends object so we need to get at ior of orb for this thing, and do compare of string
       AgoEJBSessionHome beanHome = (AgoEJBSessionHome)super.m_home;
       byte[] oid = beanHome.getObjId(); // create reference and handle
       EJBObject myEjbObject = null;
       try
          {  myEjbObject = (EJBObject)((((AgoEJBHome)beanHome).m_beanPOA).create_reference_with_id(oid,beanHome.m_sessionRepId)); }
          catch( Exception x )
          { x.printStackTrace(); throw new RemoteException(x.getMessage()); }
       // now get the ior for current object and for remote object
       String myIor = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string( ((org.omg.CORBA.Object)myEjbObject) );
       // Stateful objects are identical only when their stringified IORs match exactly.
       String  otherIor = AgoOrbSingleton.getOrbSingleton().getOrb().object_to_string( ((org.omg.CORBA.Object)obj) );
       // if not equal then return false
       if( !myIor.equals(otherIor) )
          return false;
       // otherwise is a match
       return true;
    }

    /**
     * Retrieves the bean associated with the current system thread.
     * This method is ONLY for statefull beans.
     * 
     * @return Bean associated with current system thread in question.
     * @throws RemoteException forces NoSuchObjectException.
     */
    private AgoEJBSessionBean locateBeanHelper()
    throws RemoteException
    { 
       // get bean from the home
       AgoEJBSessionBean beanHelper = ((AgoEJBSessionHome)super.m_home).getStatefulBean();

       // NoSuchObjectException is a RemoteException, so callers see a missing session as a remote
       // failure.
       if( beanHelper == null )
          throw new NoSuchObjectException( EJBRsrc.getIC().getString(EJBRsrc.ERR_NO_SESSION_OBJECT_EXISTS) );
       return beanHelper;
    }

    /**
     * Removes this <code>EJBObject</code> from the system.
     * 
     * @throws RemoteException
     * @throws RemoveException
     */
    public void remove()
    throws RemoteException, RemoveException
    { if( !super.m_info.isStatelessBean() )
      {  if( isInTransaction() )
         {   throw new RemoteException(m_IC.buildMessage(EJBRsrc.ERR_BEAN_IN_TRANSACTION, super.m_info.getBeanName(),null)); }
      }
      AgoEJBSessionHome beanHome = (AgoEJBSessionHome)super.m_home;
      AgoEJBSessionBean beanHelper = null;

      // A stateful bean inside a transaction was already refused above. A stateless remove does
      // nothing to any instance.
      if( !super.m_info.isStatelessBean() )
      {  beanHelper = locateBeanHelper();
         beanHelper.checkIfValid();
         SessionBean bean = beanHelper.m_bean;
         // An exception from ejbRemove goes through handleSystemExceptions, which may already drop
         // the helper from the home.
         try
         {  bean.ejbRemove();
         }
         catch( Exception x )
         {  throw handleSystemExceptions(x); }
      }
      // tear down the helper
      if( !super.m_info.isStatelessBean() )
      {  beanHelper.m_handle = null;
         // The handle and bean are cleared before the helper is taken out of the home.
         beanHelper.m_bean = null;
         // take out the simple session bean helper
         ((AgoEJBSessionHome)super.m_home).removeStatefulBean();
      }
    }

    /**
     * Associates a <code>EnterpriseBean</code> instance with the <code>EJBObject</code>. 
     * For a stateful bean a null bean removes the stateful bean from the home.
     * @param bean  bean instance
     */
   public void setBean( EnterpriseBean bean )
    throws RemoteException
    {  if( !super.m_info.isStatelessBean() && bean == null )
          ((AgoEJBSessionHome)super.m_home).removeStatefulBean();
       else
       {  AgoEJBSessionBean beanHelper = null;

          // For stateful beans a null bean takes the removal branch above, so only non-null beans
          // reach here.
          if( !super.m_info.isStatelessBean() )
             beanHelper = locateBeanHelper();
          // set the bean instance to being associated with this object
          setBean(bean,beanHelper);
       }
    }
    
    /**
     * Associates a <code>EnterpriseBean</code> instance with the given bean helper.
     * Throws a <code>RemoteException</code> if a stateless bean implements
     * <code>SessionSynchronization</code>.
     * @param bean  bean instance
     * @param beanHelper  helper of the stateful bean, unused for stateless beans
     */
    public void setBean( EnterpriseBean bean, AgoEJBSessionBean beanHelper )
    throws RemoteException
    {  // stateless beans may not implement SessionSynchronization
        // A stateless instance is not tied to one client across a transaction, so
        // SessionSynchronization is refused for it.
        if( bean instanceof SessionSynchronization && super.m_info.isStatelessBean() )
        {   throw new RemoteException(m_IC.getString(EJBRsrc.ERR_SESS_SYNC_INTERFACE)); }
        // set the bean instance to being associated with this object
        if( !super.m_info.isStatelessBean() )
        {  beanHelper.m_bean = (SessionBean) bean;

           // This makes getSessionSync non-null, which is what lets checkTransactionBegin register
           // the synchronization.
           if( bean instanceof SessionSynchronization )
              beanHelper.setSessionSync();
        }
    }
}
