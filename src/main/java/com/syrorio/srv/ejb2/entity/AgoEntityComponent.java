/*
 * Wraps each call on an entity bean in container work. checkEJBBegin runs before the bean method
 * and checkEJBEnd after it, and both share one completion action that carries the saved class
 * loader, the transaction plan, the context and any system exception. Begin applies security
 * through the home, sets up the transaction by attribute code, finds the entity context for this
 * component's key inside the elected transaction, and marks that context busy and modified. End
 * finishes security and the transaction only if begin reached setContinue. It then restores the
 * class loader and environment, returns a READY context to the pool, and deactivates the
 * invocation context it activated. Subclasses supply the key and the way a context is located.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiEntityComponent;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoComponent;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public abstract class AgoEntityComponent extends AgoComponent implements AgiEntityComponent {
   /**
    * Set by initialize. Transaction election, pooling, statistics and removal below all go through
    * it.
    */
   protected AgoEntityHome m_home;

   /**
    * Security and the transaction are set up before the context is located, because locating uses
    * the transaction elected after checkTransactionBegin may have begun or suspended one.
    */
   protected void checkEJBBegin(AgoCompletionAction action, int methodIndex, int txType) {

      boolean txBegun = false;

      try {

         Thread th = Thread.currentThread();

         // remember the caller's context class loader
         action.initialize(th.getContextClassLoader());
         action.setBeanEnvironmentMeta(m_info.getEnvironmentMeta());
         checkSecurityBegin(action, methodIndex);
         checkTransactionBegin(action, txType);
         // Marks that checkTransactionBegin returned, so the catch block knows a transaction may
         // need ending.
         txBegun = true;

         Transaction trans = m_home.electTransaction();
         AgoTransactionContext tctx = m_container.getTransactionContext(trans);
         AgoEntityContext ctxt = locateEntityContext(getKey(), tctx);

         // A removed entity fails here. For a non-reentrant bean already in a call,
         // checkCallerBegin fails instead; otherwise it raises the call count that checkCallerEnd
         // lowers.
         ctxt.checkIfValid();
         ctxt.checkCallerBegin();
         ctxt.setModified(true);

         action.setInvocationContext(ctxt.activateInvocationContext());
         action.setContext(ctxt);
         ctxt.setAction(action);

         ClassLoader cl = m_info.getClassLoader();

         // Switches to the bean's class loader only when it differs. checkEJBEnd makes the same
         // comparison to decide whether to restore the caller's loader.
         if (!cl.equals(th.getContextClassLoader())) {
            th.setContextClassLoader(cl);
         }

         // checkEJBEnd reads this flag to run the caller, security and transaction end steps. A
         // failure before this point skips those steps.
         action.setContinue();

         // Invoke counters are raised only on success; the catch block raises the reject counters
         // instead.
         m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_INVOKE);
         m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_INVOKE);
         m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_INVOKE);

      } catch (EJBException e) {
         m_home.getHomeStatistics().inc(AgoEjb2HomeStats.EJBOBJ_REJECT);
         m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REJECT);
         m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REJECT);
         AgoEJB2Debug.traceException(e);

         // A transaction begun or suspended above is ended here, since checkEJBEnd skips it.
         if (txBegun && !action.getContinue()) {
            action.setSystemException(e);

            try {
               m_home.checkTransactionEnd(action);
            } catch (EJBException ex) {
               AgoEJB2Debug.traceException(ex);
            }
         }

         throw e;
      }
   }

   /**
    * Runs after checkEJBBegin even when begin failed partway, so the context may be null here.
    */
   protected void checkEJBEnd(AgoCompletionAction action) {
      AgoEntityContext ctxt = (AgoEntityContext)action.getContext();

      try {
         if (action.hasSystemException()) {
            // The home may replace the recorded system exception with the one to report.
            action.setSystemException(m_home.handleSystemExceptions(action));
         }

         if (action.getContinue()) {
            if (ctxt != null) {
               ctxt.checkCallerEnd();
            }

            m_home.checkSecurityEnd(action);
            m_home.checkTransactionEnd(action);
         }
      } catch (EJBException ex) {
         // A failure while ending security or the transaction is recorded in the action rather
         // than thrown, so the restore steps below still run.
         action.setSystemException(ex);
      } finally {
         // reset the classloader to original one.
         action.restoreBeanEnvironmentMeta();
         ClassLoader cl = m_info.getClassLoader();
         ClassLoader ocl = action.getRestoreClassLoader();

         if (!cl.equals(ocl)) {
            Thread.currentThread().setContextClassLoader(ocl);
         }

         // a context left in the ready state is returned to the pool
         if (ctxt != null) {
            // Only a READY context goes back to the home's pool; a cached or destroyed context
            // stays where it is.
            if (ctxt.getState() == AgoEntityContext.READY) {
               m_home.putPooledContext(ctxt);
            }
         }

         // if the invocation context was set by this method, then reset
         AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();
         // Deactivates only when the active invocation context is the one begin stored in the
         // action, leaving any other active context alone.
         if (invCtxt != null && invCtxt.equals(action.getInvocationContext())) {
            m_icMgr.deActivateInvocationContext(false);
         }
      }
   }

   public void checkSecurityBegin(AgoCompletionAction action, int methodIndex) {
      m_home.checkSecurityBegin(action, methodIndex);
   }

   /**
    * Maps the attribute code to a plan recorded in the action for checkTransactionEnd. Code 1
    * suspends the caller's transaction and records a resume. Codes 2 and 5 join the caller's
    * transaction, and 5 fails if there is none. Code 4 suspends any caller transaction and begins
    * a new one. Code 6 fails if a transaction exists. Code 3 joins the caller's transaction or
    * begins one.
    */
   protected void checkTransactionBegin(AgoCompletionAction action, int txType) {

      TransactionManager tm = AgTransactionManager.getTransactionManager();
      AgoTransactionContext tctx = null;

      try {
         Transaction trans = tm.getTransaction();

         if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2)) {
            m_home.dumpTransactionBegin("EntityComponent", txType);
         }

         switch (txType) {
         case 1: // not supported
            if (trans != null) {
               action.setTxAction(AgoCompletionAction.TX_RESUME, trans);
               tm.suspend();
            }
            return;

         case 2: // supports
            if (trans != null) {
               action.pushContainerTransactionContext(trans, m_container);
            }
            return;

         case 3: // required
            break;

         case 4: // requires new
            if (trans != null) {
               // With a caller transaction the plan commits the new transaction and then resumes
               // the suspended one; without one it only commits.
               action.setTxAction(AgoCompletionAction.TX_COMMIT_RESUME, trans);
               tm.suspend();
            } else {
               action.setTxAction(AgoCompletionAction.TX_COMMIT);
            }

            tm.begin();
            Transaction newTrans = tm.getTransaction();
            m_container.createTransactionContext(newTrans);
            tctx = m_container.getTransactionContext(newTrans);
            // Flags the new transaction as begun by the container, the same as on the code 3 path
            // below.
            tctx.setContainerStartedTransaction(true);
            return;

         case 5: // mandatory
            if (trans == null) {
               throw new TransactionRequiredLocalException();
            }

            action.pushContainerTransactionContext(trans, m_container);
            return;

         case 6: // never
            if (trans != null) {
               EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "NEVER", null);
            }
            return;

         case 7: // bean managed
            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "BEAN MANAGED", null);
            break;

         default:
            return;
         }

         // join the caller's transaction or start a new one
         if (trans == null) {
            tm.begin();
            trans = tm.getTransaction();
            m_container.createTransactionContext(trans);

            action.setTxAction(AgoCompletionAction.TX_COMMIT);
            tctx = m_container.getTransactionContext(trans);
            tctx.setContainerStartedTransaction(true);
         } else {
            action.pushContainerTransactionContext(trans, m_container);
         }
      } catch (SystemException se) {
         // Checked exceptions from the transaction manager are passed to EJBUtil.throwEJBException
         // with the manager-failure resource key.
         EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
      } catch (NotSupportedException nse) {
         EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, nse);
      }
   }

   /**
    * When the elected transaction has no transaction context, the bean's state is stored at once
    * through beforeCompletion(true). Any exception that call returns is thrown here.
    */
   protected void checkUnspecifiedTxCtxt(AgoCompletionAction action) {
      Transaction trans = m_home.electTransaction();
      AgoTransactionContext tctx = m_container.getTransactionContext(trans);

      if (tctx == null) {
         AgoEntityContext ctxt = (AgoEntityContext)action.getContext();
         EJBException ex = ctxt.beforeCompletion(true);

         if (ex != null) {
            throw ex;
         }
      }
   }

   public EntityBean getEntityBean() {
      Transaction trans = m_home.electTransaction();
      AgoTransactionContext tctx = m_container.getTransactionContext(trans);
      // Loading goes through the context, which calls ejbActivate and ejbLoad only on the first
      // load.
      return locateEntityContext(getKey(), tctx).loadBean();
   }

   protected abstract Object getKey();

   /**
    * The other methods read the home, container and bean info set here, so this must run before
    * them.
    */
   protected void initialize(AgoEntityHome home, AgoEJB2Container container, AgoRemoteLocalBeanInfo info) {
      m_home = home;
      m_container = container;
      m_info = info;
   }

   protected EntityBean loadBean(AgoCompletionAction action) {
      AgoEntityContext ctxt = (AgoEntityContext)action.getContext();
      return ctxt.loadBean();
   }

   protected abstract AgoEntityContext locateEntityContext(Object key, AgoTransactionContext ctxt);

   /**
    * Removal is delegated to the home using this component's key.
    */
   protected void removeEJB() throws RemoveException {
      m_home.removeEJB(getKey());
   }
}
