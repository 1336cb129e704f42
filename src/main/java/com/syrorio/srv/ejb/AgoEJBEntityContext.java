/*
 * Adds entity-bean rules to the EJB context: the bound EJB object acts as a gate, so caller, role
 * and rollback calls throw IllegalStateException until setEJBObject has supplied one. The
 * container sets the primary key and the object through the two setters, and getEJBObject and
 * getPrimaryKey need both to be present.
 */
package com.syrorio.srv.ejb;

import com.syrorio.srv.api.AgiEJBContainer;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;

public class AgoEJBEntityContext extends AgoEJBContext
                              implements EntityContext {

  private EJBObject                   m_ejbObject;
  private Object                      m_primaryKey;

  public AgoEJBEntityContext(AgiEJBContainer container, EJBHome ejbHome) {
    super(container, ejbHome);
  }
  public Principal                getCallerPrincipal() {
    // A null EJB object means the context is not yet tied to an entity instance, so caller
    // identity is not available.
    if ( m_ejbObject == null ) {
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getCallerPrincipal", null));
    }
    return super.getCallerPrincipal();
  }
  public EJBObject                getEJBObject() throws IllegalStateException {
    try {
      AgoEJBEntityHome home = (AgoEJBEntityHome)getEJBHome();
      // The stored object only marks the context as bound; the returned object is freshly exported
      // by the home for the primary key.
      if ( m_primaryKey != null && m_ejbObject != null ) {
        return home.exportEntityObject(m_primaryKey);
      }
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBObject", null));
    } catch(RemoteException ex) {
      throw new IllegalStateException(ex.getMessage());
    }

  }
  public Object                   getPrimaryKey() throws IllegalStateException {
    // The key alone is not enough: both the key and the object must be set before the key is
    // returned.
    if ( m_primaryKey == null || m_ejbObject == null ) {
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getPrimaryKey", null));
    }
    return m_primaryKey;
  }
  public boolean                  getRollbackOnly() {
    if ( m_ejbObject == null ) {
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getRollbackOnly", null));
    }
    return super.getRollbackOnly();
  }
  public boolean                  isCallerInRole(String role) {
    if ( m_ejbObject == null ) {
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "isCallerInRole", null));
    }
    return super.isCallerInRole(role);
  }
  public void                     setEJBObject(EJBObject ejbObject) {
    m_ejbObject = ejbObject;
  }
  public void                     setPrimaryKey(Object key) {
    m_primaryKey = key;
  }
  public void                     setRollbackOnly() {
    if ( m_ejbObject == null ) {
      throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "setRollbackOnly", null));
    }
    super.setRollbackOnly();
  }
}
