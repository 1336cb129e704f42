package com.syrorio.srv.ejb2.session;

import java.io.Serializable;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * A Synchronizer that allows the runtime to receive transaction boundary notifications.
 * <P>
 *
 * @see com.syrorio.srv.ejb2.session.AgoStatefulSessionContext
 * <P>
 */

public final class AgoSessionSynchronization
  implements Synchronization,
             Serializable
{
  /**
   * The AgoStatefulSessionContext this notifier is associated with.
   */

  protected AgoStatefulSessionContext m_ctxt;

  /**
   * The constructor.
   * <P>
   * @param ctxt the AgoStatefulSessionContext this notifier is associated with.
   * <P>
   */

  protected AgoSessionSynchronization(AgoStatefulSessionContext ctxt)
  {
    m_ctxt = ctxt;
  }

  /**
   * Communicates the begin transaction event to the context.
   * <P>
   */

  public void afterBegin()
  {
    m_ctxt.afterBegin();
  }

  /**
   * Communicates the end transaction event to the context.
   * <P>
   * @param status The status of the transsaction. Either committed or rolled back.
   */

  public void afterCompletion(int status)
  {
    // Only STATUS_COMMITTED counts as committed. Every other final status, including unknown, is
    // reported to the context as not committed.
    m_ctxt.afterCompletion(status == Status.STATUS_COMMITTED);
  }
  
  /**
   * Communicates the beginning of the transaction commit event to the context.
   * <P>
   */

  public void beforeCompletion()
  {
    m_ctxt.beforeCompletion();
  }
}
