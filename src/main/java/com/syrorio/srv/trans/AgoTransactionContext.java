/*
 * Collects the entity beans that join one JTA transaction and drives them through its two
 * completion callbacks. Beans are registered once each; beforeCompletion has flushTransactionCache
 * store every modified bean in the order their compare method gives, saving the failure and
 * marking the transaction rollback-only. afterCompletion then removes the transaction from the
 * container, empties the list and calls each bean's own afterCompletion. The bean list and the
 * change counter are guarded by this object's lock, while the bean callbacks of afterCompletion
 * run outside it.
 */
package com.syrorio.srv.trans;

import com.syrorio.srv.api.AgiEJBTransactionSynchronization;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.ejb.AgoEJBContainer;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;

import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.transaction.Transaction;

/**
 * Holds the EJB 1.1 entity beans taking part in one JTA transaction. Before completion it
 * stores the modified beans in the order they were changed; after completion the container
 * forgets the transaction.
 */
public final class AgoTransactionContext implements AgiTransactionContext
{
    private Transaction      m_tran;
    private AgoEJBContainer  m_container;
    private ArrayList        m_beans = new ArrayList();
    private boolean          m_containerTx;
    private int              m_changeNumber;
    private Exception        m_savedException;

    public AgoTransactionContext(Transaction tran, AgoEJBContainer container)
    {
        m_tran = tran;
        m_container = container;
    }

    public synchronized RemoteException flushTransactionCache(boolean checkSpecification)
        throws RemoteException, EJBException, DuplicateKeyException
    {
        // Only beans that are modified and not already flushing are stored; a bean whose flag is
        // set is skipped, so a flush reached while that bean is being stored does not store it
        // twice.
        ArrayList modified = new ArrayList();
        for (int i = 0; i < m_beans.size(); i++) {
            AgiEJBTransactionSynchronization bean = (AgiEJBTransactionSynchronization) m_beans.get(i);
            if (bean.isModified() && !bean.isFlushing())
                modified.add(bean);
        }
        Collections.sort(modified, (a, b) -> ((AgiEJBTransactionSynchronization) a)
                         .compare((AgiEJBTransactionSynchronization) b, null));
        for (int i = 0; i < modified.size(); i++) {
            AgiEJBTransactionSynchronization bean = (AgiEJBTransactionSynchronization) modified.get(i);
            bean.setFlushing(true);
            try {
                // The first bean that reports a RemoteException ends the flush; later beans stay
                // unstored and the exception goes back to the caller.
                RemoteException ex = bean.beforeCompletion(checkSpecification);
                if (ex != null)
                    return ex;
            } finally {
                // Cleared in finally, so the flag does not stay set when beforeCompletion throws.
                bean.setFlushing(false);
            }
        }
        return null;
    }

    public boolean getContainerTransactionContext()
    {
        return m_containerTx;
    }

    public synchronized int getNextChangeNumber()
    {
        // Post-increment: the first call returns 0, then 1, 2 and so on.
        return m_changeNumber++;
    }

    public Exception getSavedException()
    {
        return m_savedException;
    }

    public synchronized Object obtainBean(Object beanId, EJBHome home)
    {
        for (int i = 0; i < m_beans.size(); i++) {
            AgiEJBTransactionSynchronization bean = (AgiEJBTransactionSynchronization) m_beans.get(i);
            if (bean.equals(beanId, home))
                return bean;
        }
        return null;
    }

    /** The callers pass the bean first and its primary key second. */
    public synchronized void registerBean(Object bean, Object beanId, EJBHome home)
    {
        // beanId and home are not kept; obtainBean matches through each bean's own equals(beanId,
        // home). A bean already in the list is not added again.
        if (!m_beans.contains(bean))
            m_beans.add(bean);
    }

    public synchronized void registerNewBean(Object newBean)
    {
        if (!m_beans.contains(newBean))
            m_beans.add(newBean);
    }

    public void setContainerTransactionContext(boolean containerStatusRunning)
    {
        m_containerTx = containerStatusRunning;
    }

    public void beforeCompletion()
    {
        try {
            RemoteException ex = flushTransactionCache(true);
            if (ex != null) {
                m_savedException = ex;
                m_tran.setRollbackOnly();
            }
        } catch (Exception ex) {
            m_savedException = ex;
            try {
                // Marking rollback may itself fail; the saved exception is kept either way.
                m_tran.setRollbackOnly();
            } catch (Exception ignored) {
            }
        }
    }

    public void afterCompletion(int status)
    {
        m_container.removeTransaction(m_tran);
        Object[] beans;
        synchronized (this) {
            // A bean registered after this point goes into the emptied list and gets no callback
            // from this loop.
            beans = m_beans.toArray();
            m_beans.clear();
        }
        for (int i = 0; i < beans.length; i++) {
            try {
                ((AgiEJBTransactionSynchronization) beans[i]).afterCompletion();
            } catch (RemoteException ex) {
                // Each failure overwrites the one before, so only the last remains; the loop still
                // goes on to the remaining beans.
                m_savedException = ex;
            }
        }
    }
}
