package com.syrorio.srv.ejb2.entity;

import com.syrorio.srv.ejb2.base.AgiLocalComponent;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;

/**
 * 
 * Class AgoLocalEntityComponent is the Local Component implementation
 *
 */
public abstract class AgoLocalEntityComponent extends AgoEntityComponent
    implements AgiLocalComponent {
  
  private Object  m_primaryKey;
  
  public EJBLocalHome getEJBLocalHome() throws EJBException {
    return (EJBLocalHome)super.m_home;
  }

  /**
   * Returns the same key as getPrimaryKey.
   */
  public Object getKey() {
    return m_primaryKey;
  }
  
  public Object getPrimaryKey() throws EJBException {
    return m_primaryKey;
  }

  public boolean isIdentical(EJBLocalObject obj) throws EJBException {
    // Homes are compared by class name, not by instance. Two objects whose home classes share a
    // name are then compared by primary key.
    if ((obj == null) || !super.m_home.getClass().getName().equals(
        obj.getEJBLocalHome().getClass().getName())) {
      return false;
    }
    return obj.getPrimaryKey().equals(getPrimaryKey());
  }

  /**
   * <P>Returns the Entity Context used during this operation. this
   * lets us hang onto the same <CODE>AgoEntityContext</CODE> instance
   * for transactional operations.
   *
   * @param pk - the <CODE>Object</CODE> representation of the
   *  primary key for the referenced entitiy being assessed.
   * @param tctx - an <CODE>AgoTransactionContext</CODE> instance
   *  that establishes the cross reference between the Primary
   *  Key and the Entity Context instance.
   *
   * @return AgoEntityContext - the entity context associated with
   *  the primary key of the bean being studied.
   */
  protected AgoEntityContext locateEntityContext(Object pk,
      AgoTransactionContext tctx) {

    AgoEntityContext ctxt = null;
    // Within a transaction, a context already cached for this key is reused so all calls in that
    // transaction share one bean instance.
    if (tctx != null) {
      // Allow for context within this transaction
      ctxt = ((AgoEntityContextCache) tctx).obtainEntityContext(pk,
          super.m_home);
    }

    if (ctxt == null) {
      // On a cache miss a pooled context is bound to this component itself rather than to a new
      // component.
      ctxt = super.m_home.getPooledContext();
      ctxt.setPrimaryKey(pk);

      // This is the quicker & quiet way of getting to the bean
      ctxt.setEJBObject(m_info.getEJBObjectImpl());
      ctxt.setEJBLocalObject(this);
      
      // Registering the context means later lookups of this key in the same transaction return
      // this same context.
      if (tctx != null) {
        // Allow for context within this transaction
        ((AgoEntityContextCache) tctx).registerEntityContext(ctxt, pk,
            super.m_home);
      }
    }

    return ctxt;
  }

  public abstract void remove() throws RemoveException, EJBException;
  
  /**
   * Sets the primary key of the entity this component represents.
   *
   * @param pk - the <CODE>Object</CODE> representation of the primary
   *  key that is unique to the entity.
   */
  public void setPrimaryKey(Object pk) {
    m_primaryKey = pk;
  }
}
