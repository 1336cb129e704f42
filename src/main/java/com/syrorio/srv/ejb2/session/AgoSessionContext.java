package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgoEJBContext;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.trans.AgTransactionManager;

import java.security.Principal;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

/**
 * The session context defines all functionality allowed to a SessionBean.
 * <P>
 * Stateful SessionContext's live from the time the home finds/creates them to the time the
 * <code>ejbRemove()</code> method has completed.  The SessionBean is cached along with the SessionContext
 * and is (eventually) passivated to persistence storage along with the context.
 * <P>
 * <P>
 *
 * @see com.syrorio.srv.ejb2.session.AgoStatefulSessionContext
 * @see com.syrorio.srv.ejb2.session.AgoStatelessSessionContext
 * @see com.syrorio.srv.ejb2.session.AgoSessionBeanInfo
 * @see com.syrorio.srv.ejb2.session.AgoSessionHome
 *
 */
public abstract class AgoSessionContext
  extends AgoEJBContext
  implements SessionContext
{
  /**
   * Stays false until setEjbCreated runs after the bean is created. The caller-identity checks
   * depend on it.
   */
  protected boolean                 m_ejbCreated = false;

  /**                            
   * The unique key of a SLSB is the HomeHandle; for SFSB's, the handle.
   */
  
  protected String                  m_sessionID;

  /**
   * The handle for this session.
   */

  protected Handle                  m_handle;

  /** 
   * The SessionBean that this context is attached to.
   */

  protected SessionBean             m_bean;

  /**                       
   * Create a Handle does not imply ejbCreate() has been called on the bean
   * We cannot set anything from within setEJBObject(), for example, because that
   * method gets called on getEJBObject or EJBHandle.getEJBObject in order to
   * set the EJBObject.
   */
  protected boolean                 m_hasEjbObject;

  /**
   * The EJBLocalObject for the SessionContext's m_bean.
   */

  protected EJBLocalObject          m_ejbLocalObject;

  /**
   * The empty constructor required by classes extending this class.
   */
  public AgoSessionContext()
  {
  }

  /**
   * The constructor.
   * <P>
   * @param info The session bean auxilliary object.
   * @see com.syrorio.srv.ejb2.base.AgoBeanInfo
   */
  public AgoSessionContext(AgoRemoteLocalBeanInfo info)
  {
    super(info);
  }

  /**
   * Checks to determine if the current context is no longer valid.
   * <P>
   * @exception javax.ejb.NoSuchObjectLocalException
   */
  public void checkIfValid()
  {
    // A context with no bean attached counts as gone, for example when setSessionContext failed
    // before setBean.
    if (m_bean == null)
      throw new NoSuchObjectLocalException(EJBUtil.getString(EJB2Rsrc.ERR_NO_SESSION_OBJECT_EXISTS));
  }

  /**
   * Retrieves the bean.
   * <P>
   * @return the session bean
   */
  public SessionBean getBean()
  {
    return (m_bean);
  }

  /**
   * Allows the Bean Implementation Class to obtain the
   * Principal object that represents the caller of the enterprise bean.
   * <P>
   * @return the {@link java.security.Principal} object that represents the caller of the enterprise bean
   * <P>
   * @exception IllegalStateException if no EJB object is associated with this context yet
   * or the bean has not been created.
   */

  public Principal getCallerPrincipal() throws IllegalStateException
  {
    // && binds tighter than ||. This rejects the call when there is neither an EJBObject nor an
    // EJBLocalObject, or when ejbCreate has not completed.
    if(m_hasEjbObject == false && m_ejbLocalObject == null || m_ejbCreated == false)
      EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,"getCallerPrincipal", null);

    return (super.getCallerPrincipal());
  }

   /**
   * Retrieves the EJBLocalObject to which this SessionContext is attached.
   * Called by the SessionBean's <code>ejbCreate()</code> method to
   * give the bean an opportunity to check its referential integrity
   * with other beans before returning successfully.
   * <P>
   * @return the EJBLocalObject associated with this SessionContext
   * @exception java.lang.IllegalStateException Thrown exception if the EJB fails to create
   */
  public abstract EJBLocalObject getEJBLocalObject() throws IllegalStateException;

  /**
   * Retrieves the EJBObject to which this SessionContext is attached.
   * Called by the SessionBean's <code>ejbCreate()</code> method to
   * give the bean an opportunity to check its referential integrity
   * with other beans before returning successfully.
   * <P>
   * @return the EJBObject associated with this SessionContext
   * @exception java.lang.IllegalStateException Thrown exception if the EJB fails to create
   */
  public abstract EJBObject getEJBObject() throws IllegalStateException;

  /**
   * Return boolean indicating if container has initiated a rollback to the transaction.
   *
   * @return boolean indicating if container has initiated a rollback to the
   *          transaction.            
   *          
   *  The getRollbackOnly method cannot be used by a session bean with bean managed
   *  transaction demarcation.
   */
  public boolean getRollbackOnly()
  {
    // Beans that manage their own transactions are refused here and must use their UserTransaction
    // instead.
    if (m_info.isBeanManagedTransaction())
       EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_BMT_NO_ROLLBACKONLY);    
    
    return super.getRollbackOnly();

  }

  /**
   * Retrieves the UserTransaction object to which this SessionContext is attached.
   *
   * @return the UserTransaction used in this transaction
   * <P>
   * @exception IllegalStateException if no EJB object is associated with this context yet
   * or the bean does not use bean managed transactions.
   */
  public synchronized UserTransaction getUserTransaction() throws IllegalStateException
  {
    // Unlike the caller checks, this only needs an attached object. It does not need ejbCreate to
    // have completed.
    if(m_hasEjbObject == false && m_ejbLocalObject == null)
      EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,"getUserTransaction", null);

    // Only beans that manage their own transactions may obtain a UserTransaction.
    if(m_info.isBeanManagedTransaction() == false)
      EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_USER_TRANS_NOT_ALLOWED);

    return (AgTransactionManager.getUserTransaction());
  }

  /**
   * Determines if the calling user belongs to the specified role.
   * <P>
   * @param roleName the role to check
   * @return true if the caller belongs to the role, and false otherwise
   * <P>
   * @exception IllegalStateException if no EJB object is associated with this context yet
   * or the bean has not been created.
   */

  public boolean isCallerInRole(String roleName) 
  {
    if(m_hasEjbObject == false && m_ejbLocalObject == null || m_ejbCreated == false)
      EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_ILLEGAL_OP_IN_CONTEXT,"isCallerInRole", null);

    return (super.isCallerInRole(roleName));
  }   
  
  /**
   * Sets the bean.
   * <P>
   * @param bean the SessionBean for this context
   */
  public void setBean(SessionBean bean)
  {
    m_bean = bean;
  }   

  /**
   * Sets the EJBLocalObject for this context.
   * <P>
   * @param ejbLocalObject the EJBLocalObject for this context
   */
  public void setEJBLocalObject(EJBLocalObject ejbLocalObject)
  {
    m_ejbLocalObject = ejbLocalObject;
  }

  /**
   * Sets the ejbCreated flag to true (after the session bean was created).
   * <P>
   */

  public void setEjbCreated()
  {
    m_ejbCreated = true;
  }

  /**
   * Called when this context's EJBObject is established.
   */

  public void setHasEJBObject()
  {
    m_hasEjbObject = true;
  }
    
  /**
   * Sets the container-initiated rollback flag.
   */
    
  public void setRollbackOnly()
  {
    // Same restriction as getRollbackOnly: container-managed transactions only.
    if(m_info.isBeanManagedTransaction())
      EJBUtil.throwIllegalStateException(EJB2Rsrc.ERR_BMT_NO_ROLLBACKONLY);

    super.setRollbackOnly();
  }

  /** The EJB 2.1 web service message context; a bean without a web service endpoint has none. */
  public javax.xml.rpc.handler.MessageContext getMessageContext() {
    throw new IllegalStateException("getMessageContext");
  }
}
