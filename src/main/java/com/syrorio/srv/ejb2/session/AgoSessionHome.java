package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.EJB2Rsrc;
import com.syrorio.srv.ejb2.util.EJBUtil;

import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

/**
 * Base class for Home implementation for both Session beans,
 * stateless or stateful.
 *
 * @see com.syrorio.srv.ejb2.base.AgoHome
 */
public abstract class AgoSessionHome
  extends AgoHome
{
  /**
   * Allows the runtime to to begin any
   * necessary transactions for a thread of execution
   * <P>
   * @param action the AgoCompletionAction that holds the context for the calling user thread
   * @param txnAttr the transaction attribute of the user thread
   * <P>
   */

  protected abstract void checkTransactionBegin(
    AgoCompletionAction action, 
    int txnAttr);

  /**
   * Create a SessionBean using the configuration information from its bean info.
   * @return new SessionBean instance
   */

  protected SessionBean createBeanInternal()
  {
    SessionBean result = null;

    try
    {
      // The bean class needs an accessible no-argument constructor. Both reflection failures are
      // reported with the bean class name.
      result = (SessionBean)m_info.getBeanClass().newInstance();
      
      return (result);
    }
    catch (InstantiationException ie)
    {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, 
        m_info.getBeanClassName(), null, ie);
    }
    catch (IllegalAccessException iae)
    {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, 
        m_info.getBeanClassName(), null, iae);
    }

    // Null is returned only if EJBUtil.throwEJBException returns instead of throwing.
    return (result);
  }

  /**
   *  Generates the session object for a local client
   */

  protected AgoSessionComponent createLocalSessionComponent()
  {
    AgoSessionComponent result = null;

    try
    {
      // Instantiates the generated local component and binds it to this home before returning it.
      result = (AgoSessionComponent)(m_info.getLocalComponentGeneratedClass().newInstance());
      result.initialize(this, m_container, m_info);
    }
    catch (InstantiationException ie)
    {
      // The error names the bean class, not the generated component class.
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(),
        null, ie);
    }
    catch (IllegalAccessException ia)
    {
      EJBUtil.throwEJBException(EJB2Rsrc.ERR_INSTANTIATING_BEAN_CLASS, m_info.getBeanClassName(),
        null, ia);
    }

    return (result);
  }

  /**
   * Always fails; session beans cannot be removed by primary key.
   * <P>
   * @param primaryKey the primary key of the bean to remove
   * <P>
   * @exception <CODE>RemoveException</CODE> always
   */

  public void removeEJB(Object primaryKey) throws RemoveException
  {
    // Session beans have no primary key, so removal by key is always refused.
    throw new RemoveException(EJBUtil.getString(EJB2Rsrc.ERR_NOPK_FOR_SB));
  }

  /**
   * Sets the SessionContext of a SessionBean.
   * <P>
   * @param bean the SessionBean that wants to receive the SessionContext
   * @param ctxt the SessionContext in question
   */

  protected void setSessionContext(SessionBean bean, AgoSessionContext ctxt)
  {
    try
    {
      // The bean receives the context before the context records the bean. If setSessionContext
      // throws, the context keeps no bean and checkIfValid still fails.
      bean.setSessionContext(ctxt);
      ctxt.setBean(bean);
    }
    catch (Exception ex)
    {
      // The container turns the callback failure into the exception that is thrown here.
      throw m_container.handleCallbackExceptions(ex, ctxt);
    }
  }
}
