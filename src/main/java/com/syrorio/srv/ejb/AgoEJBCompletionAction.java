/*
 * Carries the state of one bean invocation so it can be undone when the call completes: the
 * caller's principal, session and class loader, the transaction action with its transaction, and
 * the bean with its helper. pushContainerTransactionContext saves the caller's
 * container-transaction flag and clears it, and popContainerTransactionContext puts it back.
 * setBeanEnvironmentMeta and restoreBeanEnvironmentMeta likewise save and restore the thread's
 * environment metadata, and each pair must be called in that order.
 */
package com.syrorio.srv.ejb;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgiTransactionContext;

import java.rmi.RemoteException;
import java.security.Principal;

import javax.ejb.EnterpriseBean;
import javax.transaction.Transaction;

public class AgoEJBCompletionAction {

public static final int TX_NO_ACTION                  = 0;
public static final int TX_RESUME                     = 1;
public static final int TX_SUSPEND_RESUME             = 2;
public static final int TX_COMMIT_RESUME              = 3;
public static final int TX_COMMIT                     = 4;
public static final int TX_SUSPEND_RESUME_BEAN_MANAGED= 5; //used for bean managed transactions.

/**
 * One of the TX_ constants; starts at TX_NO_ACTION and decides whether
 * popContainerTransactionContext restores anything.
 */
private int          m_txAction;
private Transaction  m_transaction;

private Principal   m_principal;
private AgiSession  m_restoreSession;
private ClassLoader m_restoreClassLoader;

private Object       m_beanHelper;
private EnterpriseBean m_bean;
private boolean      m_continue;
/**
 * The caller's container-transaction flag, saved by push and written back by pop.
 */
private boolean      m_callersContainerTrans;
/**
 * A copy of the thread's environment metadata taken before a bean's own environment is installed.
 */
protected MetaData    m_OldBeanEnv;
protected MetaData    m_threadEnv;


public AgoEJBCompletionAction(Principal principal,
                       AgiSession restoreSession,
                       ClassLoader restoreClassloader)
{
    m_principal = principal;
    m_txAction = TX_NO_ACTION;
    m_restoreSession = restoreSession;
    m_restoreClassLoader = restoreClassloader;
    m_continue = false;
    m_callersContainerTrans = false;
}

public EnterpriseBean getBean()
{
    return m_bean;
}

public Object getBeanHelper()
{
    return m_beanHelper;
}

public boolean getContinue()
{
    return m_continue;
}

public MetaData getOldThreadEnvMeta()
{
    return m_threadEnv;
}

public Principal getPrincipal()
{
    return m_principal;
}

public ClassLoader getRestoreClassLoader()
{
    return m_restoreClassLoader;
}

public AgiSession getRestoreSession()
{
    return m_restoreSession;
}

public Transaction getTransaction()
{
    return m_transaction;
}

public int getTxAction()
{
    return m_txAction;
}

public void popContainerTransactionContext(Transaction currTrans, 
                            AgiEJBContainer container)
{
  // The flag is restored only when no transaction action is pending; in any other state a warning
  // and stack trace are printed instead.
  if (m_txAction == AgoEJBCompletionAction.TX_NO_ACTION)
  {
    AgiTransactionContext tctx = container.getTransactionContext(currTrans);
    if (tctx != null)
    {
      tctx.setContainerTransactionContext(m_callersContainerTrans);
    }
  }
  else
  {
    System.out.println("*** warning: popContainerTransactionContext called in wrong state " + m_txAction);
    Thread.dumpStack();
  }
}

public void pushContainerTransactionContext(Transaction currTrans, 
                         AgiEJBContainer container)
  throws RemoteException
{
  AgiTransactionContext tctx = container.getTransactionContext(currTrans);
  // A transaction context is created on first use, so the flag can always be read and cleared.
  if (tctx == null)
  {
    container.createTransactionContext(currTrans);
    tctx = container.getTransactionContext(currTrans);
  } 
  m_callersContainerTrans = tctx.getContainerTransactionContext();
  tctx.setContainerTransactionContext(false);
}


protected void restoreBeanEnvironmentMeta()
{
    AmbryThread.setJavaCompEnvMeta(m_OldBeanEnv);
}


public void setBean(EnterpriseBean bean) 
{
    m_bean = bean;
}

protected void setBeanEnvironmentMeta(MetaData newBeanEnv)
{
    MetaData envMeta = AmbryThread.getJavaCompEnvMeta();
    if(envMeta == null)
        m_OldBeanEnv = null;
    else{
        // A clone is kept, so later changes to the installed metadata do not alter what is
        // restored.
        m_OldBeanEnv = (MetaData) envMeta.clone();
    }
    AmbryThread.setJavaCompEnvMeta(newBeanEnv);
}


public void setBeanHelper(Object beanHelper)
{
    m_beanHelper = beanHelper;
}

public void setContinue()
{
    m_continue = true;
}

public void setOldThreadEnvMeta(MetaData threadEnv)
{
    m_threadEnv = threadEnv;
}

public void setTransaction(Transaction transaction)
{
    m_transaction  = transaction;
}

public void setTxAction(int txAction)
{
    // Clears any stored transaction, because the one-argument form passes null.
    setTxAction(txAction, null);
}

public void setTxAction(int txAction, Transaction transaction)
{
    m_txAction = txAction;
    m_transaction  = transaction;
}

}
