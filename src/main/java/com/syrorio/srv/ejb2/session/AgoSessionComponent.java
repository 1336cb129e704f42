package com.syrorio.srv.ejb2.session;

import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoComponent;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import javax.ejb.SessionBean;

/**
 * Intermediate class between generated code and the base class for 
 * session components.
 *
 * @see com.syrorio.srv.ejb2.base.AgoComponent
 */
public abstract class AgoSessionComponent
  extends AgoComponent
{
  protected AgoSessionHome m_home;

  /**
   * Allows the runtime to to begin any
   * necessary transactions for a thread of execution
   * <P>
   * @param action the AgoCompletionAction that holds the context for the calling user thread
   * @param txnAttr the transaction attribute of the user thread
   * <P>
   */

  protected abstract void checkTransactionBegin(AgoCompletionAction action, int txnAttr);

  /**
   * Allows the runtime to end any active transactions related 
   * to a currently finished invocation
   * <P>
   * @param action the AgoCompletionAction that holds the context for the calling user thread
   * <P>
   */

  protected abstract void checkTransactionEnd(AgoCompletionAction action);

  public SessionBean getBean(AgoCompletionAction action)
  {
    // The action's context must be an AgoSessionContext. Any other type fails the cast.
    return ((AgoSessionContext) action.getContext()).getBean();
  }



  /**
   * Must run before the component is used. It binds the home and also sets the inherited container
   * and bean info.
   */
  protected void initialize(
    AgoSessionHome home,
    AgoEJB2Container container,
    AgoRemoteLocalBeanInfo beanInfo)
  {
    m_home = home;
    m_container = container;
    m_info = beanInfo;
  }
}
