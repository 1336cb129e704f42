package com.syrorio.srv.ejb2.entity;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgiLocalComponent;
import com.syrorio.srv.ejb2.base.AgiLocalHome;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.pm.AgpmiPersistence;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.EntityBean;
import javax.ejb.RemoveException;
import javax.transaction.Transaction;

public abstract class AgoLocalEntityHome extends AgoEntityHome
    implements AgiLocalHome {

  /**
   * Creates our Generated Optimized Local Entity Component instance.
   *
   * @param pk The primary key of the entity.
   *
   * @return AgoLocalEntityComponent
   */
  protected AgoLocalEntityComponent createLocalEntityComponent(Object pk) {
    try {
      // The component is initialized with this home before its primary key is set.
      AgoLocalEntityComponent comp =
          ( AgoLocalEntityComponent )m_info.getLocalComponentGeneratedClass()
          .newInstance();

      ( ( AgoEntityComponent )comp ).initialize(this, m_container, m_info);
      comp.setPrimaryKey(pk);

      return comp;
    }
    catch(InstantiationException ie) {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(),
          null, ie);
    }
    catch(IllegalAccessException ia) {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS,
          m_info.getBeanClassName(), null, ia);
    }

    return null;
  }

  /**
   * Creates our Generated Optimized Local Entity Component instance as self.
   *
   * @param ctxt The EntityContext to pool with this component
   *
   * @return EJBLocalObject
   */
  protected EJBLocalObject export(AgoEntityContext ctxt, EntityBean eboRef,
      Object primaryKey) throws CreateException {

    Transaction             trans = electTransaction();
    AgoTransactionContext tctx =
        m_container.getTransactionContext(trans);

    // The duplicate key check is made only inside a transaction. Without one, no cache is
    // consulted and nothing is registered.
    if (tctx != null) {
      AgoEntityContext cachedCtxt =
          ( ( AgoEntityContextCache )tctx ).obtainEntityContext(primaryKey,
          this);

      if (cachedCtxt != null) {
        // A live cached context for the key means the entity already exists in this transaction.
        if (!cachedCtxt.isBeanGone()) {
          // We can't go forward with this...
          m_icMgr.deActivateInvocationContext(true);

          throw new DuplicateKeyException(EJBUtil.buildMessage(
            EJB2Rsrc.ERR_BEAN_ALREADY_EXISTS, m_info.getBeanClassName(), null));
        }
        else {
          // The Bean has been removed, but it can be repooled, proceed
          // as normal.
          putPooledContext(cachedCtxt);
        }
      }

      ( ( AgoEntityContextCache )tctx ).registerEntityContext(ctxt,
          primaryKey, this);
    }

    // The freshly created bean counts as loaded, so a later locateEntityComponent call with a row
    // does not rebind it.
    ctxt.setBeanLoaded(true);
    ctxt.setEJBObject(m_info.getEJBObjectImpl());
    // Every export builds a new local component for the key.
    ctxt.setEJBLocalObject(createLocalEntityComponent(primaryKey));
    ctxt.setPrimaryKey(primaryKey);

    // A create counts as one create and one more active object.
    m_stats.inc(AgoEjb2HomeStats.EJBOBJ_CREATE);
    m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_CREATE);
    m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_CREATE);
    m_stats.inc(AgoEjb2HomeStats.EJBOBJ_ACTIVE);
    m_info.incJarStats(AgoEjb2JarStats.EJBOBJ_ACTIVE);
    m_info.incContainerStats(AgoEjb2ContainerStats.EJBOBJ_ACTIVE);

    return ctxt.getEJBLocalObject();
  }

  /**
   * <P>Locates the <CODE>AgiLocalComponent</CODE> that is
   * associated with the specified key and generated class
   * name.</P>
   *
   * @param key - an instance of <CODE>Object</CODE> that is unique
   *  to the <CODE>AgpmiEntityComponent</CODE> that is being located.
   * @param className - the <CODE>String</CODE> representation of the
   *  implementing class name that is to be located.
   *
   * @return AgiLocalComponent
   */
  public AgiLocalComponent findLocalComponent(Object key,
      String className) {
    Transaction             trans = electTransaction();
    AgoTransactionContext tctx =
        m_container.getTransactionContext(trans);

    return ( AgiLocalComponent )locateEntityComponent(key, tctx);
  }

  public Object locateEntityComponent(AgiEntityRow row, Object pk) {
    AgoEntityContext ctxt = locateEntityContext(pk);

    EntityBean bean = ctxt.getBean();
    // The row is applied only when the context's bean has not been loaded yet.
    if (!ctxt.isBeanLoaded()) {
      try {
        // Now that the context for this bean is resolved, bind the bean
        // into the scope of the transaction.
        ( ( AgpmiPersistence )bean ).setEntityRow(row);
        ctxt.setBeanLoaded(true);
      }
      catch (Exception e) {
        throw m_container.handleCallbackExceptions(e, ctxt);
      }
    }

    return ctxt.getEJBLocalObject();
  }

  /**
   * Locates the EntityBean, the locates the Local Entity Bean Component
   * for use.
   *
   * @param pk Object
   * @return EJBLocalObject
   */
  public Object locateEntityComponent(Object pk) {
    AgoEntityContext ctxt = locateEntityContext(pk);

    return ctxt.getEJBLocalObject();
  }

  /**
   * Locates the EntityBean, the locates the Local Entity Bean Component
   * for use.
   *
   * @param pk Object
   * @return EJBLocalObject
   */
  protected Object locateEntityComponent(Object pk,
      AgoTransactionContext tctx) {

    AgoEntityContext ctxt = locateEntityContext(pk, tctx);

    return ctxt.getEJBLocalObject();
  }

  /**
   * Locates or builds an EntityContext for use.
   *
   * @param pk Object
   * @param tctx AgoTransactionContext
   * @return AgoEntityContext
   */
  protected AgoEntityContext locateEntityContext(Object pk,
      AgoTransactionContext tctx) {

    AgoEntityContext ctxt = null;
    // A context cached in the transaction for this key is reused when present.
    if (tctx != null) {
      // Allow for context within this transaction
      ctxt = ( ( AgoEntityContextCache )tctx ).obtainEntityContext(pk, this);
    }

    if (ctxt == null) {
      ctxt = getPooledContext();

      ctxt.setPrimaryKey(pk);
      // On a cache miss a new local component is created for the key. The component's own lookup
      // instead binds the context to itself.
      ctxt.setEJBLocalObject(createLocalEntityComponent(pk));
      ctxt.setEJBObject(m_info.getEJBObjectImpl());

      if (tctx != null) {
        // Allow for context within this transaction
        ( ( AgoEntityContextCache )tctx ).registerEntityContext(ctxt,
            pk, this);
      }
    }

    return ctxt;
  }

  public abstract void remove(Object pk) throws RemoveException, EJBException;
}
