package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiRecoverableSessBean;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejbutil.AgoEJBObjectOutputStream;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;

import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionSynchronization;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/** Wrapper for an actual session bean to provide passivation capabilities.
  */
  
public final class AgoEJBSessionBean implements Serializable, AgiRecoverableSessBean
{
   /**
    * Holds one of ACTIVE, PASSIVATING, PASSIVE or ACTIVATING. Changes happen under this object's
    * lock.
    */
   protected int m_state;
   /**
    * This is 0 or 1, because checkCallerBegin rejects a second concurrent caller.
    */
   protected int m_callCount;
   protected Handle m_handle;
   protected SessionBean m_bean;
   /**
    * Not serialized. finishRestore resets it to null after a restore.
    */
   protected transient Transaction m_beanTrans;
   /**
    * The transaction that m_sessSync is registered with, so it is registered once for each
    * transaction. Not serialized.
    */
   protected transient Transaction m_syncTrans;
   private   AgoEJBSessionSynchronization m_sessSync;
   protected Exception m_sessSyncException;
   protected String m_sessionID;
   private transient AgoEJBSessionHome m_home;
   /**
    * Selects update or insert when passivating. It becomes true after the first successful store.
    */
   private boolean m_wasSaved;
   private transient long m_lastUsedTime;
   
   private static AgoRsrcMgr m_IC = EJBRsrc.getIC();
   
   private static final int ACTIVE             = 1;
   private static final int PASSIVATING        = 2;
   private static final int PASSIVE            = 3;
   private static final int ACTIVATING         = 4;  
   
   protected AgoEJBSessionBean(AgoEJBHome home) throws RemoteException
   {
      m_home = (AgoEJBSessionHome)home;
      m_callCount = 0;
      m_state = ACTIVE;
      m_wasSaved = false;
      m_lastUsedTime = System.currentTimeMillis();
   }
   
   /**
    * Waits out any transition in progress. Interrupts are ignored and the wait resumes. ACTIVATING
    * is claimed under the lock, but ejbActivate runs outside it.
    */
   private void activateIfNecessary() throws RemoteException
   {
      synchronized (this) {
         while (m_state == ACTIVATING || m_state == PASSIVATING) {
            try {
               wait();
            } catch (InterruptedException x) {}
         }
         if (m_state == ACTIVE)
            return;
         m_state = ACTIVATING;
      }
      activateSessionBean();
      synchronized (this) {
         m_state = ACTIVE;
         notifyAll();
      }
   }
   
   /**
    * ejbActivate runs with the home's class loader as context loader, and the caller's loader is
    * restored afterwards. On failure the state returns to PASSIVE, so a later call tries
    * activation again.
    */
   private void activateSessionBean() throws RemoteException
   {
      Thread th = Thread.currentThread();
      ClassLoader ocl = th.getContextClassLoader();
      ClassLoader cl;
      try {
         cl = ((AgoEJBHome)m_home).getClassLoader();
         if (!cl.equals(ocl))
            th.setContextClassLoader(cl);
         m_bean.ejbActivate();
      } catch (Exception x) {
         synchronized (this) {
            m_state = PASSIVE;
            notifyAll();
         }
         throw ((AgoEJBHome)m_home).handleCallbackExceptions(x);
      } finally {
         th.setContextClassLoader(ocl);
      }
   }
   
   /**
    * The bean's java:comp metadata is installed for the callback. Afterwards the saved clone is
    * put back, or null if none was set. Exceptions are stored in m_sessSyncException instead of
    * being thrown.
    */
   protected void afterBegin()
   {
      MetaData javaCompMeta = null;        // Original java:comp metadata is stored here
      Thread th = Thread.currentThread();
      ClassLoader oldContextClassLoader = th.getContextClassLoader();
      ClassLoader newContextClassLoader = ((AgoEJBHome)m_home).getClassLoader();      
      // Get the previous java:comp environment metadata 
      // via the thread-local storage before we overwrite it
      MetaData envMeta = AmbryThread.getJavaCompEnvMeta();
      MetaData newBeanMeta = ((AgoEJBHome)m_home).m_info.getEnvironmentMeta();
      try { 
         if (!newContextClassLoader.equals(oldContextClassLoader))
            th.setContextClassLoader(newContextClassLoader);
            
         if (envMeta != null)
            javaCompMeta = (MetaData)envMeta.clone();
   
         // Set the appropriate java:comp environment metadata in thread-local storage
         // so it is available to application code executed 
         // that depends on having the required JNDI java:comp/* resource handles
         AmbryThread.setJavaCompEnvMeta(newBeanMeta);
         
         ((SessionSynchronization)m_bean).afterBegin();
      } catch (Exception x) {
         m_sessSyncException = ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(x);
      } finally {
         if (!newContextClassLoader.equals(oldContextClassLoader)) 
            th.setContextClassLoader(oldContextClassLoader);
         // Set the original java:comp metadata back in thread-local storage
         AmbryThread.setJavaCompEnvMeta(javaCompMeta);
      }
   }
   
   /**
    * Unlike afterBegin and beforeCompletion, this does not switch the context class loader.
    */
   protected void afterCompletion(boolean commit)
   {
      MetaData javaCompMeta = null;        // Original java:comp metadata is stored here
      // Get the previous java:comp environment metadata 
      // via the thread-local storage before we overwrite it
      MetaData envMeta = AmbryThread.getJavaCompEnvMeta();
      MetaData newBeanMeta = ((AgoEJBHome)m_home).m_info.getEnvironmentMeta();
      try {

        if (envMeta != null)
            javaCompMeta = (MetaData)envMeta.clone();
            
         // Set the appropriate java:comp environment metadata in thread-local storage
         // so it is available to application code executed 
         // that depends on having the required JNDI java:comp/* resource handles
         AmbryThread.setJavaCompEnvMeta(newBeanMeta);
         
         ((SessionSynchronization)m_bean).afterCompletion(commit);
      } catch (Exception x) {
         m_sessSyncException = ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(x);
      } finally {
         // Set the original java:comp metadata back in thread-local storage
         AmbryThread.setJavaCompEnvMeta(javaCompMeta);
       }
   }
   
   /** Forwards the beforeCompletion callback to the bean unless the current
     * transaction is already marked for rollback.
     */
   
   protected void beforeCompletion()
   {
      TransactionManager tm = AgTransactionManager.getTransactionManager();
      MetaData javaCompMeta = null;        // Original java:comp metadata is stored here
      Thread th = Thread.currentThread();
      ClassLoader oldContextClassLoader = th.getContextClassLoader();
      ClassLoader newContextClassLoader = ((AgoEJBHome)m_home).getClassLoader();
      // Get the previous java:comp environment metadata 
      // via the thread-local storage before we overwrite it
      MetaData envMeta = AmbryThread.getJavaCompEnvMeta();
      MetaData newBeanMeta = ((AgoEJBHome)m_home).m_info.getEnvironmentMeta();
      try {      
         if (!newContextClassLoader.equals(oldContextClassLoader))
            th.setContextClassLoader(newContextClassLoader);
            
         if (envMeta != null)
            javaCompMeta = (MetaData)envMeta.clone();
            
         // Set the appropriate java:comp environment metadata in thread-local storage
         // so it is available to application code executed 
         // that depends on having the required JNDI java:comp/* resource handles
         AmbryThread.setJavaCompEnvMeta(newBeanMeta);
         
         // Skip the callback when the transaction is marked for rollback
         Transaction currTrans = tm.getTransaction();
         // The callback is also made when there is no current transaction.
         if (currTrans == null || currTrans.getStatus() != Status.STATUS_MARKED_ROLLBACK)
            ((SessionSynchronization)m_bean).beforeCompletion(); 
      } catch (Exception x) {
         m_sessSyncException = ((AgoEJBObject)m_home.m_ejbObjectImpl).handleCallbackExceptions(x);
      } finally {
         if (!newContextClassLoader.equals(oldContextClassLoader))
            th.setContextClassLoader(oldContextClassLoader);
         // Set the original java:comp metadata back in thread-local storage
         AmbryThread.setJavaCompEnvMeta(javaCompMeta);
      }      
   }
   
   /**
    * Only one call at a time is allowed. Each successful begin must be paired with checkCallerEnd,
    * or the bean stays in use and cannot be passivated.
    */
   protected void checkCallerBegin() throws RemoteException
   {
      synchronized (this) {
         if (m_callCount > 0)
            throw new RemoteException(m_IC.getString(EJBRsrc.ERR_BROKEN_NON_REENTRANT));
         m_callCount++;
      }
      m_lastUsedTime = System.currentTimeMillis();
   }
   
   protected void checkCallerEnd()
   {
      synchronized (this) {
         m_callCount--;
      }      
   }

   protected void checkIfValid() throws RemoteException
   {
      if (m_bean == null)
         throw new NoSuchObjectException(EJBRsrc.getIC().getString(EJBRsrc.ERR_NO_SESSION_OBJECT_EXISTS));
      activateIfNecessary();
   }
   
   /**
    * With remember false, m_wasSaved becomes true, so the next passivation updates the existing
    * row instead of inserting one. The state is PASSIVE, so the next call activates the bean.
    */
   protected void finishRestore(AgoEJBSessionHome home, boolean remember)
   {
      m_beanTrans    = null;
      m_home         = home;
      m_state        = PASSIVE;
      m_lastUsedTime = System.currentTimeMillis();
      m_wasSaved     = !remember;
   }

   protected  AgoEJBSessionSynchronization getSessionSync()
   {
      return m_sessSync;
   }
   
   /**
    * The bound is inclusive. Example: now 10000, last used 4000, timeout 5000 gives 6000 > 5000,
    * so false.
    */
   protected boolean isRecentlyUsed(long now, long timeout)
   {
      return (now - m_lastUsedTime) <= timeout;
   }
   
   protected void setSessionSync() throws RemoteException
   {
      m_sessSync = new AgoEJBSessionSynchronization(this);
   }
    
   /** Attempts to passivate this session bean.  If successful, it returns
    *  true, otherwise it returns false to indicate the session bean
    *  is not available for passivation.
    * 
    * @param dbConn is the AgConnection object to the database.
    * @param sessionID is the session ID to be saved to the database.
    */
   
   public boolean tryToPassivate(Connection dbConn, byte[] sessionID) throws RemoteException 
   {
      // The cast requires the given connection to be an AgConnection.
      AgConnection conn = (AgConnection)dbConn;

      synchronized (this) {
         // Bean is currently in use
         if (m_callCount > 0)
            return false;
         // Bean is associated with a transaction
         if (m_beanTrans != null)
            return false;
         // It waits for another passivation to finish but gives up at once when activation is in
         // progress.
         while (m_state == PASSIVATING || m_state == ACTIVATING) {
            if (m_state == ACTIVATING)
               return false;
            try {
               wait();
            } catch (InterruptedException x) {}
         }
         // Already passivated and stored, so nothing is written again.
         if (m_state == PASSIVE)
            return true;
         m_state = PASSIVATING;
      }
      Thread th = Thread.currentThread();
      ClassLoader ocl = th.getContextClassLoader();
      boolean needActivate = false;
      try {
         ClassLoader cl = ((AgoEJBHome)m_home).getClassLoader();
         if (!cl.equals(ocl))
            th.setContextClassLoader(cl);
         m_bean.ejbPassivate();
         // Set only after ejbPassivate succeeds, so a later failure re-activates the bean. An
         // error from that ejbActivate is ignored.
         needActivate = true;
         ByteBufferOutputStream bout = new ByteBufferOutputStream();
         ObjectOutputStream out = new AgoEJBObjectOutputStream(bout);
         // Serializes the whole wrapper, including m_bean. Transient fields such as m_home and
         // m_beanTrans are not written.
         out.writeObject(this);
         out.flush();
         ByteBufferInputStream bin = new ByteBufferInputStream(bout.getBuffer());
         // The key is built from the ID bytes with the platform default charset.
         if (m_wasSaved)
            SessBeanHelper.updateObject(conn, new String(sessionID), bin);
         else
            SessBeanHelper.insertObject(conn, new String(sessionID), bin);

      } catch (Exception x) {
         if (needActivate) {
            try {
               m_bean.ejbActivate();
            } catch (Exception x2) {}
         }
         synchronized (this) {
            m_state = ACTIVE;
            notifyAll();
         }
         throw ((AgoEJBHome)m_home).handleCallbackExceptions(x);
      } finally {
         th.setContextClassLoader(ocl);
      }
      // State and m_wasSaved change only after the store succeeded. notifyAll wakes every waiter,
      // callers activating and other passivators alike.
      synchronized (this) {
         m_state = PASSIVE;
         m_wasSaved = true;
         notifyAll();
      }
      return true;
   }
}
