/*
 * Base for the bean contexts handed to EJB 1.1 beans: caller principal, role checks and server or
 * session lookups go through the session of the current AmbryThread, and rollback queries go
 * through the global transaction manager. Rollback queries are allowed only when the container
 * holds a context for the current transaction. Operations outside EJB 1.1, along with the
 * deprecated Identity and environment calls, throw instead of returning.
 */
package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiEJBContext;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public abstract class AgoEJBContext implements AgiEJBContext {

  private AgiEJBContainer  m_container;
  private EJBHome          m_home;

  protected static AgoRsrcMgr m_IC       = EJBRsrc.getIC();

  public AgoEJBContext(AgiEJBContainer container, EJBHome ejbHome) {
    m_container = container;
    m_home = ejbHome;

  }
  public Identity               getCallerIdentity() {
    throw new RuntimeException("DEPRECATED");
  }
  public Principal              getCallerPrincipal() {
    return AmbryThread.getCurrentSession().getPrincipal();
  }
  public AgiDatabase	        getDatabase() {
  	return m_container.getDatabase();
  }
  public EJBHome                getEJBHome() {
    return m_home;
  }
  public EJBLocalHome           getEJBLocalHome() {
    throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBLocalHome", null));
  }
  public EJBLocalObject         getEJBLocalObject() {
    throw new IllegalStateException(m_IC.buildMessage(EJBRsrc.ERR_ILLEGAL_OP_IN_CONTEXT, "getEJBLocalObject", null));
  }
  public Properties             getEnvironment() {
    throw new RuntimeException("DEPRECATED");
  }
  /**
   * Fails unless createTransactionContext has registered the current transaction; with no
   * transaction, getTransaction gives null and the container lookup also yields null.
   */
  public boolean                getRollbackOnly() {
    TransactionManager tm = AgTransactionManager.getTransactionManager();
    Transaction trans = null;
    try {
      trans = tm.getTransaction();
      if ( m_container.getTransactionContext(trans) == null ) {
        throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_USER_TRANS_NOT_DEFINED));
      }
      int status = trans.getStatus();
      // Marked-for-rollback, rolling-back and already-rolled-back transactions all report true;
      // every other status reports false.
      if ( status == Status.STATUS_MARKED_ROLLBACK
           || status == Status.STATUS_ROLLEDBACK
           || status == Status.STATUS_ROLLING_BACK ) {
        return true;
      }
      return false;
    } catch(Exception e) {
      // This also catches the IllegalStateException thrown above, so its message is rewrapped as
      // its toString text, prefixed with the exception class name.
      throw new IllegalStateException(e.toString());
    }
  }
  public AgiServer              getServer() {
    return AmbryThread.getCurrentSession().getAgiServer();
  }
  public AgiSession             getSession() {
    return AmbryThread.getCurrentSession();
  }
  public synchronized UserTransaction        getUserTransaction() throws IllegalStateException {
    throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_USER_TRANS_NOT_ALLOWED));
  }
  /**
   * The role is checked against the current session's principal using the bean info of the home
   * given at construction.
   */
  public boolean                isCallerInRole(String role) {
    return ((AgoEJBHome)m_home).getInfo().isCallerInRole(AmbryThread.getCurrentSession().getPrincipal(), role);
  }
  public boolean                isCallerInRole(Identity role) {
    throw new RuntimeException("DEPRECATED");
  }
  /**
   * The IllegalStateException for an unregistered transaction is not caught here, and a
   * SystemException from the transaction manager is reported with the same message.
   */
  public void                   setRollbackOnly() {
    TransactionManager tm = AgTransactionManager.getTransactionManager();
    Transaction trans = null;
    try {
      trans = tm.getTransaction();
      if ( m_container.getTransactionContext(trans) == null ) {
          throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_USER_TRANS_NOT_ALLOWED));
      }
      trans.setRollbackOnly();
    } catch(SystemException e) {
      throw new IllegalStateException(m_IC.getString(EJBRsrc.ERR_USER_TRANS_NOT_ALLOWED));
    }
  }

  /** The EJB 2.1 timer service; EJB 1.1 beans have none. */
  public javax.ejb.TimerService getTimerService() {
    // The method name is the only text in the exception.
    throw new IllegalStateException("getTimerService");
  }
}
