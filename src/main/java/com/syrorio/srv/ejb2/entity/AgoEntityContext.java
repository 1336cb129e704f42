/*
 * Holds the per-instance state of one entity bean: its bean object, primary key, local and remote
 * objects, the completion action of the current call, and flags for loaded, modified and removed.
 * A context moves through the POOLED, READY, CACHED and DESTROYED states through setState,
 * destroyBean and resetContext. poolContext resets it and hands it back to the bean info. loadBean
 * runs ejbActivate and ejbLoad on first use, and beforeCompletion runs ejbStore under the bean's
 * class loader and environment. The EntityContext queries raise an illegal-state error while no
 * bean or key is attached.
 */
package com.syrorio.srv.ejb2.entity;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.pm.AgpmiPersistence;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Principal;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class AgoEntityContext extends AgoEJBContext implements EntityContext {

   private EJBObject         m_ejbObject;
   private EJBLocalObject    m_ejbLocalObject;

   private Object            m_primaryKey;
   private Handle            m_handle;
   /**
    * Action of the call in progress. isRepooled treats a missing action, or one whose context was
    * cleared, as back in the pool.
    */
   private AgoCompletionAction m_action;

   /**
    * Set at each call begin and cleared by a successful ejbStore or by a reset.
    */
   private boolean           m_modified = false;
   private boolean           m_gone;
   private boolean           m_loaded;
   private EntityBean        m_bean;

   public static final int   POOLED     = 0;
   public static final int   READY      = 1;
   public static final int   CACHED     = 2;
   public static final int   DESTROYED  = 3;

   private int               m_state;
   private boolean           m_flushing = false;
   /**
    * Number of calls in progress on this context. More than one at a time is allowed only for
    * reentrant beans.
    */
   private int               m_callCount;

   public AgoEntityContext(AgoRemoteLocalBeanInfo info) {
      super(info);
   }

   /**
    * Reuses the invocation context made on first use; the first call creates one from the bean's
    * resource references with type 2.
    */
   protected AgiInvocationContext activateInvocationContext() {
      if (m_invCtxt != null) {
         m_icMgr.setActiveInvocationContext(m_invCtxt);
      } else {
         // entity invocation context
         m_invCtxt = m_icMgr.createInvocationContext(m_info.getResourceReferences(), 2);
      }

      return m_invCtxt;
   }

   public void afterCompletion() {
   }

   /**
    * Returns the exception to report instead of throwing it. Storing happens only when the bean is
    * loaded and either modified or committing. Example: loaded, not modified and commit false
    * returns null without calling ejbStore.
    */
   public EJBException beforeCompletion(boolean commit) {

      if (m_loaded && (m_modified || commit)) {
         AgiInvocationContext invCtxt = m_icMgr.getActiveInvocationContext();

         // Activates this bean's invocation context when a different one is active, so ejbStore
         // runs with the bean's own resources.
         if (m_invCtxt == null || (!m_invCtxt.equals(invCtxt))) {
            activateInvocationContext();
         }

         Thread th = Thread.currentThread();
         ClassLoader oldContextClassLoader = th.getContextClassLoader();
         ClassLoader newContextClassLoader = m_info.getClassLoader();
         MetaData oldBeanMeta = AmbryThread.getJavaCompEnvMeta();
         MetaData newBeanMeta = m_info.getEnvironmentMeta();

         if (!newContextClassLoader.equals(oldContextClassLoader)) {
            th.setContextClassLoader(newContextClassLoader);
         }

         // The previous loader and environment were captured above so the finally block can put
         // them back, whatever ejbStore does.
         AmbryThread.setJavaCompEnvMeta(newBeanMeta);

         try {
            // A removed bean is not stored.
            if (m_loaded && (!m_gone)) {
               if (m_bean != null) {
                  try {
                     m_bean.ejbStore();
                     // The flag is cleared only after a successful store, so a failed store leaves
                     // the bean marked as modified.
                     m_modified = false;
                  } catch (Exception x) {
                     // The container converts the callback failure, and the result is returned to
                     // the caller of beforeCompletion.
                     return m_container.handleCallbackExceptions(x, this);
                  }
               }
            }

            return null;

         } finally {
            // Runs on every path, including the early return after a failed store.
            m_icMgr.deActivateInvocationContext(commit);

            if (!newContextClassLoader.equals(oldContextClassLoader)) {
               th.setContextClassLoader(oldContextClassLoader);
            }

            AmbryThread.setJavaCompEnvMeta(oldBeanMeta);
         }
      } else {
         return null;
      }
   }

   protected void checkCallerBegin() {

      // Example: a non-reentrant bean with one call active has a count of 1, so a second call
      // fails before the count is raised.
      if (!((AgoEntityBeanInfo)m_info).isBeanReentrant() && m_callCount > 0) {
         EJBUtil.throwEJBException(EJB2Rsrc.ERR_BROKEN_NON_REENTRANT);
      }

      m_callCount++;

   }

   protected void checkCallerEnd() {
      m_callCount--;
   }

   protected void checkIfValid() {
      if (m_gone) {
         throw new NoSuchObjectLocalException(EJB2Rsrc.getIC().getString(EJB2Rsrc.ERR_NO_ENTITY_OBJECT_EXISTS));
      }
   }

   protected void deactivateInvocationContext(boolean destroy) {
      m_icMgr.deActivateInvocationContext(destroy);
   }

   /**
    * The state changes only when a bean is attached. poolContext later skips the reset for a
    * DESTROYED context.
    */
   protected void destroyBean() {
      if (m_bean != null) {
         m_bean = null;
         m_state = DESTROYED;
      }
   }

   /**
    * Matches on both bean class name and primary key. The key must be non-null, since equals is
    * called on it.
    */
   public boolean equals(Object key, AgoEntityHome home) {
      if (home.getBeanInfo().getBeanClassName().equals(m_info.getBeanClassName())) {
         if (key.equals(m_primaryKey)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Flushes the cache of the current thread's transaction, passing false, and only if the
    * container has a context for that transaction.
    */
   public void flushTransactionCache() {
      try {
         TransactionManager tm = AgTransactionManager.getTransactionManager();
         Transaction trans = tm.getTransaction();
         AgoTransactionContext tctx = m_container.getTransactionContext(trans);
         if (tctx != null) {
            tctx.flushTransactionCache(false);
         }
      } catch (SystemException se) {
         EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
      }
   }

   public AgoCompletionAction getAction() {
      return m_action;
   }

   public EntityBean getBean() {
      return m_bean;
   }

   public Principal getCallerPrincipal() {
      if (m_bean == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "getCallerPrincipal",
               null);
      }
      return super.getCallerPrincipal();
   }

   public EJBLocalObject getEJBLocalObject() throws IllegalStateException {
      if (m_ejbLocalObject == null || m_primaryKey == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "getEJBLocalObject",
               null);
      }
      return m_ejbLocalObject;
   }

   public EJBObject getEJBObject() throws IllegalStateException {

      // The object returned is exported by the remote home for the primary key, not read from the
      // stored remote object.
      AgoRemoteEntityHome home = (AgoRemoteEntityHome)getEJBHome();

      if (m_primaryKey == null || m_ejbObject == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "getEJBObject",
               null);
      }

      return home.exportEntityObject(m_primaryKey);
   }

   protected Handle getHandle() {
      return m_handle;
   }

   public Object getPrimaryKey() throws IllegalStateException {
      // Requires a key and at least one of the remote or local objects.
      if ((m_ejbObject == null && m_ejbLocalObject == null) || m_primaryKey == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "getPrimaryKey",
               null);
      }
      return m_primaryKey;
   }

   public boolean getRollbackOnly() {
      if (m_bean == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "getRollbackOnly",
               null);
      }

      return super.getRollbackOnly();
   }

   public int getState() {
      return m_state;
   }

   protected boolean isBeanGone() {
      return m_gone;
   }

   protected boolean isBeanLoaded() {
      return m_loaded;
   }

   public boolean isCallerInRole(String role) {
      if (m_bean == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "isCallerInRole",
               null);
      }
      return super.isCallerInRole(role);
   }

   public boolean isFlushing() {
      return m_flushing;
   }

   public boolean isModified() {
      return m_modified;
   }

   public boolean isRepooled() {
      if (m_action == null || m_action.getContext() == null) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The loaded flag is set before the callbacks run, so a later call skips them even if
    * ejbActivate or ejbLoad failed here.
    */
   protected EntityBean loadBean() {
      if (!m_loaded) {
         m_loaded = true;
         try {
            m_bean.ejbActivate();
            m_bean.ejbLoad();
         } catch (Exception x) {
            throw m_container.handleCallbackExceptions(x, this);
         }
      }

      return m_bean;
   }

   /**
    * A DESTROYED context keeps its fields. Every other state is reset to POOLED before the context
    * and its bean are handed to the bean info.
    */
   protected void poolContext() {
      if (m_state != DESTROYED) {
         resetContext();
      }

      ((AgoRemoteLocalBeanInfo)m_info).putFreeContext(this, m_bean);

   }

   protected void resetContext() {

      // A bean implementing the persistence interface gets cleanup before the context drops its
      // key.
      if (m_bean != null && m_bean instanceof AgpmiPersistence) {
         ((AgpmiPersistence)m_bean).cleanup();
      }

      // Detaches the action from this context as well, which makes isRepooled report true.
      if (m_action != null) {
         m_action.setContext(null);
      }

      m_action = null;
      m_invCtxt = null;
      m_ejbObject = null;
      m_ejbLocalObject = null;
      m_primaryKey = null;
      m_handle = null;
      m_gone = false;
      m_loaded = false;
      m_callCount = 0;
      m_modified = false;
      m_state = POOLED;
   }

   public void setAction(AgoCompletionAction action) {
      m_action = action;
   }

   public void setBean(EntityBean bean) {
      m_bean = bean;
   }

   protected void setBeanGone(boolean gone) {
      m_gone = gone;
   }

   protected void setBeanLoaded(boolean loaded) {
      m_loaded = loaded;
   }

   public void setEJBLocalObject(EJBLocalObject ejbLocalObject) {
      m_ejbLocalObject = ejbLocalObject;
   }

   public void setEJBObject(EJBObject ejbObject) {
      m_ejbObject = ejbObject;
   }

   public void setFlushing(boolean flushing) {
      m_flushing = flushing;
   }

   protected void setHandle(Handle handle) {
      m_handle = handle;
   }

   protected void setInvocationContext(AgiInvocationContext invCtxt) {
      m_invCtxt = invCtxt;
   }

   public void setModified(boolean modified) {
      m_modified = modified;
   }

   public void setPrimaryKey(Object key) {
      m_primaryKey = key;
   }

   public void setRollbackOnly() {
      if (m_bean == null) {
         EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,
               "setRollbackOnly",
               null);
      }
      super.setRollbackOnly();
   }

   public void setState(int state) {
      m_state = state;
   }
}
