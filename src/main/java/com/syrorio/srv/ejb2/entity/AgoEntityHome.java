package com.syrorio.srv.ejb2.entity;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.compctx.AgiInvocationContext;
import com.syrorio.srv.ejb2.api.AgiPersistenceHandler;
import com.syrorio.srv.ejb2.base.AgiPooledContextFactory;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.pm.AgpmiEntityHome;
import com.syrorio.srv.ejb2.pm.AgpmiPersistence;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.ObjrefEnumeration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.RemoveException;
import javax.ejb.TransactionRequiredLocalException;
import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Abstract home for entity beans. It owns the context pool hand-off, the per-transaction entity
 * context cache lookups and the container-managed transaction start and end for each call.
 */
public abstract class AgoEntityHome extends AgoHome
    implements AgpmiEntityHome, AgiPooledContextFactory {

  // The persistence handler handles interactions with persistent storage.
  private AgiPersistenceHandler m_persistenceHandler;

  /**
   * Ends anything done during the CheckOut process.
   */
  protected void checkEJBEnd(AgoCompletionAction action) {
    // Everything in the finally block runs even when the end checks throw, so a failed call still
    // restores the class loader, repools the context and deactivates the invocation context.
    try {

      // A pending system exception is replaced by its handled form before any end checks run.
      if (action.hasSystemException()) {
        action.setSystemException(handleSystemExceptions(action));
      }

      // When the action says not to continue, the security and transaction end checks are skipped
      // entirely.
      if (action.getContinue()) {
        // Perform the Security Checks
        checkSecurityEnd(action);

        // Perform descending Transaction checks
        checkTransactionEnd(action);
      }
    } catch (EJBException ex) {
      // An EJBException from the end checks is recorded on the action, not thrown from here.
      action.setSystemException(ex);
    } finally {
      action.restoreBeanEnvironmentMeta();

      // Restore the ClassLoader used during execution
      ClassLoader cl = getClassLoader();
      ClassLoader ocl = action.getRestoreClassLoader();
      // The context class loader is reset only when it differs from this home's loader.
      if (!cl.equals(ocl)) {
        Thread.currentThread().setContextClassLoader(ocl);
      }

      AgoEntityContext ctxt = (AgoEntityContext)
          action.getContext();

      // State 1: the context is pooled
      if ((ctxt != null) && (ctxt.getState() == AgoEntityContext.READY)) {
        putPooledContext(ctxt);
      }

      // Cleanup the Invocation Context (if needed)
      AgiInvocationContext invCtxt =
          m_icMgr.getActiveInvocationContext();

      // The invocation context is deactivated only when it is the one this action started. A
      // different active context is left in place.
      if (invCtxt != null && invCtxt.equals(action.getInvocationContext())) {
        m_icMgr.deActivateInvocationContext(action.getDestroyInvCtxt());
      }
    }
  }

  /**
   * <P>Setup for beginning a interceptor stack operation base on the
   * Transaction Annotation.
   *
   * @param action - An <code>AgoCompletionAction</code> that defines
   *  the end of a <B>operation</B>.
   * @param txType - An <CODE>int</CODE> the defines the type of
   *  transaction annotation to religiously follow.
   *
   */
  protected void checkTransactionBegin(AgoCompletionAction action, int txType) {
    try {

      // Executing commands
      TransactionManager tm = AgTransactionManager.getTransactionManager();
      Transaction currTrans = tm.getTransaction();

      // This reference is used later when we have to manage container
      // managed transactions.
      AgoTransactionContext tctx = null;

      if (AgoEJB2Debug.isDebug(m_info.getBeanName(), 2)) {
        dumpTransactionBegin("EntityHome", txType);
      }

      // A txType with no matching case leaves the current transaction as it is.
      switch (txType) {
        // Supports
        case 2: {
          if (currTrans != null) {
            action.pushContainerTransactionContext(currTrans, m_container);
          }
          break;
        }

        // Mandatory
        case 5: {
          if (currTrans == null) {
            throw new TransactionRequiredLocalException();
          }
          action.pushContainerTransactionContext(currTrans, m_container);
          break;
        }

        // Not supported
        case 1: {
          if (currTrans != null) {
            action.setTxAction(AgoCompletionAction.TX_RESUME, currTrans);

            // The caller's transaction is suspended and its reference kept on the action so it can
            // be resumed later.
            tm.suspend();
          }
          break;
        }

        // Bean managed; continues as Required
        case 7: {
          EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED,
            "BEAN MANAGED", null);
        }

        // Required
        case 3: {
          if (currTrans == null) {
            // A transaction begun here is marked container-started so the container knows it owns
            // its completion.
            tm.begin();
            Transaction newTrans = tm.getTransaction();
            m_container.createTransactionContext(newTrans);
            action.setTxAction(AgoCompletionAction.TX_COMMIT);
            tctx = m_container.getTransactionContext(newTrans);
            tctx.setContainerStartedTransaction(true);
          } else {
            action.pushContainerTransactionContext(currTrans, m_container);
          }
          break;
        }

        // Requires new
        case 4: {
          if (currTrans != null) {
            action.setTxAction(AgoCompletionAction.TX_COMMIT_RESUME, currTrans);

            // JTA begin() fails with NotSupportedException while the thread is still associated
            // with a transaction, so the suspend must come first.
            tm.suspend();
          }
          else {
            action.setTxAction(AgoCompletionAction.TX_COMMIT);
          }
          tm.begin();
          Transaction newTrans = tm.getTransaction();
          m_container.createTransactionContext(newTrans);
          tctx = m_container.getTransactionContext(newTrans);
          tctx.setContainerStartedTransaction(true);
          break;
        }

        // Never
        case 6: {
          if (currTrans != null) {
            EJBUtil.throwEJBException(EJB2Rsrc.ERR_TX_NOT_ALLOWED, "NEVER", null);
          }
          break;
        }
      }
    } catch (SystemException se) {
      EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
    }
    catch (NotSupportedException nse) {
      EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, nse);
    }
  }

  /**
   * Creates an EJB context for a new enitity bean.
   *
   * @return AgoEJBContext  the new context to process the EJB Object with.
   */
  public AgoEJBContext createContext() {
    EntityBean              bean = null;
    AgoEntityContext ctxt = null;

    try {
      // setEntityContext is called before the bean is attached to the context. If that callback
      // throws, the context is never returned.
      bean = ( EntityBean )m_info.getBeanClass().newInstance();
      ctxt = new AgoEntityContext(m_info);

      try {
        bean.setEntityContext(ctxt);
        ctxt.setBean(bean);
      } catch (Exception x) {
        throw m_container.handleCallbackExceptions(x, ctxt);
      }
    }
    catch(InstantiationException ie) {
      EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, m_info.getBeanClassName(),
          null, ie);
    }
    catch(IllegalAccessException ia) {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS,
          m_info.getBeanClassName(), null, ia);
    }
    catch(EJBException ex) {
      // An EJBException raised during instantiation or the callback is traced and then rethrown
      // unchanged.
      AgoEJB2Debug.traceException(ex);
      throw ex;
    }

    return ctxt;
  }

  /**
   * Destroys a bean associated with this Context
   *
   * @param ctxt The entity bean components context
   */
  public void destroyContext(AgoEJBContext ctxt) {
    try {
      // The bean is detached from the context before unsetEntityContext runs, so the context no
      // longer holds it even if the callback throws.
      EntityBean entityBean = ( ( AgoEntityContext )ctxt ).getBean();
      ( ( AgoEntityContext )ctxt ).setBean( null );

      if (entityBean != null) {
        entityBean.unsetEntityContext();
      }
    }
    catch (Exception x) {
      throw m_container.handleCallbackExceptions(x, ctxt);
    }
  }

  /**
   * <P>Chooses the transaction context to use during either
   * a transactional find or home operation.
   *
   * @return An instance of Transaction representing the
   *  transaction to use.
   */
  protected Transaction electTransaction() {
    // Returns the current transaction, or null when there is none. When a transaction is present,
    // a container transaction context is made to exist for it, so later getTransactionContext
    // calls for it find one.
    try {

      TransactionManager tm = AgTransactionManager.getTransactionManager();
      Transaction trans = tm.getTransaction();
      if (trans != null) {
        if (m_container.getTransactionContext(trans) == null) {
          m_container.createTransactionContext(trans);
        }
      }

      return trans;
    }
    catch (SystemException se) {
      EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, se);
    }

    // Should never reach here....
    return null;
  }

  /**
   * Gets the EJB container this home belongs to
   *
   * @return AgiEJBContainer
   */
  public AgiEJB2Container getEJBContainer() {
    return m_container;
  }

  /**
   * Gets and returns a context from the pool.
   *
   * @return EntityContext Used to invoke a findBy<Type>()
   */
  protected AgoEntityContext getFinderContext(AgoCompletionAction action) {
    // The finder gets a fresh pooled context, never one from the transaction cache.
    AgoEntityContext ctxt = getPooledContext();

    action.setContext(ctxt);
    ctxt.setAction(action);
    Transaction trans = electTransaction();
    AgoTransactionContext tctx = m_container.getTransactionContext(trans);
    // The transaction cache is flushed only when a transaction is active.
    if (tctx != null) {
      tctx.flushTransactionCache(false);
    }

    // Finder calls are counted at the home, jar and container levels alike.
    m_stats.inc(AgoEjb2HomeStats.EJBOBJ_FINDER);
    m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_FINDER);
    m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_FINDER);
    return ctxt;
  }

  /**
   * <P>Obtains a reference to the registered Persistence Handler
   * instance;
   *
   * @return AgiPersistenceHandler - A registered class that
   *  performs interactions with persistent storage data managed
   *  by this EJB Container.
   */
  public AgiPersistenceHandler getPersistenceHandler() {
    return m_persistenceHandler;
  }

  /**
   * Gets a PooledContext for processing
   *
   * @return AgoEntityContext
   */
  protected AgoEntityContext getPooledContext() {
    AgoEntityContext ctxt = null;
    try {
      ctxt =
          ( AgoEntityContext )m_info.getFreeContext();

      // Mark the context as pooled
      ctxt.setState(AgoEntityContext.READY);
    }
    catch (CreateException ce) {
      // A failure to obtain a free context surfaces as an EJBException.
      EJBUtil.throwEJBException(ce);
    }

    return ctxt;
  }

  /**
   * Gets a PooledContext for processing
   *
   * @return AgoEntityContext
   */
  protected AgoEntityContext getPooledContext(AgoCompletionAction action)
      throws CreateException {

    AgoEntityContext ctxt = getPooledContext();
    // The context takes over the action's invocation context.
    ctxt.setInvocationContext(action.getInvocationContext());

    // Don't want to destroy the invocation context a second time...
    action.setDestroyInvCtxt(false);

    action.setContext(ctxt);
    ctxt.setAction(action);

    return ctxt;
  }

  /**
   * Calling this method loads the EntityBean from storage.  This operation
   * will be transactionally safe, meaning that you'll be adding yourself
   * to the current transaction (or beginning one yourself).
   *
   * @return EntityBean a reference to the bean that can be used.
   */
  public EntityBean locateEntityBean(AgiEntityRow row, Object pk) {
    AgoEntityContext ctxt = locateEntityContext(pk);
    EntityBean bean = ctxt.getBean();

    // The row is bound only the first time this context is loaded. Later calls for the same
    // context ignore the row passed in.
    if (!ctxt.isBeanLoaded()) {
      try {
        // Now that the context for this bean is resolved, bind the bean
        // into the scope of the transaction.
        ((AgpmiPersistence) bean).setEntityRow(row);
        ctxt.setBeanLoaded(true);
      } catch (Exception e) {
        throw m_container.handleCallbackExceptions(e, ctxt);
      }
    }

    return bean;
  }  

  /**
   * Calling this method loads the EntityBean from storage.  This operation
   * will be transactionally safe, meaning that you'll be adding yourself
   * to the current transaction (or beginning one yourself).
   *
   * @return EntityBean a reference to the bean that can be used.
   */
  public EntityBean locateEntityBean(Object pk) {
    AgoEntityContext ctxt = locateEntityContext(pk);
    return ctxt.getBean();
  }

  /**
   * <P>Locates and builds the al-important Component Contract for the
   * specified primary key of the entity being worked with.
   *
   * @param row - an <CODE>AgiEntityRow</CODE> instance unique to
   *  this persistence cycle.
   * @param pk - the <CODE>Object</CODE> representation of the primary
   *  key that is unique to the entity being summoned.
   *
   * @return Object - an implementation of one the following:
   *    <OL>
   *      <LI><CODE>EJBLocalObject</CODE>
   *      <LI><CODE>EJBObject</CODE>
   *    </OL>
   */
  public abstract Object locateEntityComponent(AgiEntityRow row, Object pk);

  /**
   * Calling this method loads the Remote/Local Client Contract from
   * in-memory or persistent storage.  This operation will be
   * transactionally safe, meaning that you'll be adding yourself
   * to the current transaction (or beginning one yourself).
   *
   * @return Object - an implementation of one the following:
   *    <OL>
   *      <LI><CODE>EJBLocalObject</CODE>
   *      <LI><CODE>EJBObject</CODE>
   *    </OL>
   */
  public abstract Object locateEntityComponent(Object pk);
  protected abstract Object locateEntityComponent(Object pk,
    AgoTransactionContext tctx);

  /**
   * Locates the EntityContext for the associated identity.
   *
   * @param pk Object
   * @return EntityContext
   */
  protected AgoEntityContext locateEntityContext(Object pk) {
    Transaction trans = electTransaction();

    return locateEntityContext(pk, trans);
  }

  /**
   * Locates the EntityContext for the associated identity.  This operation
   * will be transactionally safe, meaning that you'll be adding yourself
   * to the current transaction (or beginning one yourself).
   *
   * @param pk Object
   * @return EntityContext
   */
  protected abstract AgoEntityContext locateEntityContext(Object pk,
    AgoTransactionContext tctx);

  /**
   * A null transaction is passed straight to getTransactionContext, and whatever context it
   * returns is used for the lookup.
   */
  protected AgoEntityContext locateEntityContext(Object pk, Transaction trans) {
    // Access Transactional Entity Cache
    AgoTransactionContext tctx = m_container.getTransactionContext(trans);
    return locateEntityContext( pk, tctx );
  }

  /**
   * Puts a Context back into the pool for general usage
   *
   * @param ctxt The Entity Context to pool.
   */
  protected void putPooledContext(AgoEntityContext ctxt) {
    // Null and already repooled contexts are ignored, so a context is never handed back to the
    // pool twice.
    if ((ctxt != null) && !ctxt.isRepooled()) {
      // The bean is read before resetContext so the context and its bean go back to the pool as a
      // pair.
      EntityBean bean = ctxt.getBean();
      ctxt.resetContext();
      m_info.putFreeContext(ctxt, bean);
    }
  }

  /**
   * Removes the entity bean from cache or persistence storage.
   *
   * @param pk Object
   * @throws RemoveException
   */
  public void removeEJB(Object pk) throws RemoveException {
    Transaction trans = electTransaction();
    AgoTransactionContext tctx = m_container.getTransactionContext(trans);
    AgoEntityContext ctxt = locateEntityContext(pk, tctx);
    EntityBean bean = ctxt.getBean();

    // The context must be valid and its bean loaded before ejbRemove runs.
    ctxt.checkIfValid();
    ctxt.loadBean();

    // Remove it
    try {
      bean.ejbRemove();
    } catch (RemoveException ex) {
      AgoEJB2Debug.traceException(ex);
      // RemoveException is rethrown as is. Any other failure goes through system exception
      // handling.
      throw ex;
    }
    catch (Exception ex) {
      throw handleSystemExceptions(ex, ctxt);
    }

    // Marking the bean gone lets a later create of the same key in this transaction reuse the
    // cached context instead of failing as a duplicate.
    ctxt.setBeanGone(true);

    // Without a transaction context no completion will follow, so completion processing runs at
    // once.
    if (tctx == null) {
      ctxt.beforeCompletion(true);
    }

    m_stats.inc(AgoEjb2HomeStats.EJBOBJ_REMOVE);
    m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_REMOVE);
    m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_REMOVE);

    // A removed entity counts as one remove and one fewer active object.
    m_stats.dec(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
    m_info.decJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
    m_info.decContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);
  }

  /**
   * <P>A mechanism for registering a Persistence Handler
   * for this enity data container.</P>
   */
  public void setPersistenceHandler(AgiPersistenceHandler handler) {
    m_persistenceHandler = handler;
  }

  /**
   * Wraps a collection of container primary keys.
   *
   * @param pks a value of type 'Object'
   * @return an Object
   * @throws CreateException could not create all wrapper.
   */
  protected Object wrapBean(Object pks) throws CreateException {
    Transaction trans = electTransaction();
    AgoTransactionContext tctx = m_container.getTransactionContext(trans);

    // Enumeration results keep their order and duplicates.
    if (pks instanceof Enumeration) {
      Enumeration enumeration = (Enumeration) pks;
      ObjrefEnumeration ore = new ObjrefEnumeration();
      while (enumeration.hasMoreElements()) {
        ore.add(locateEntityComponent(enumeration.nextElement(), tctx));
      }
      return ore;
    } else if (pks instanceof Set) {
      Set set = (Set) pks;
      HashSet hset = new HashSet(set.size());
      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        hset.add(locateEntityComponent(iter.next(), tctx));
      }
      return hset;
    } else if (pks instanceof Collection) {
      Collection collection = (Collection) pks;
      ArrayList list = new ArrayList(collection.size());
      Iterator iter = collection.iterator();
      while (iter.hasNext()) {
        list.add(locateEntityComponent(iter.next(), tctx));
      }
      return list;
    }

    // Anything that is not an Enumeration or Collection, null included, is treated as a single
    // primary key.
    return locateEntityComponent(pks, tctx);
  }
}
