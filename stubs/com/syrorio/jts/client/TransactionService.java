/*
 * Stand-in for the maker's client transaction service (not served by any registry). Hands on to
 * the served JTA transaction manager (Narayana) of this process; the remote addresses that the
 * properties name are kept but not used to reach a remote coordinator.
 */
package com.syrorio.jts.client;

import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class TransactionService
{
    private final Properties m_props;
    private final LocalUserTransaction m_userTransaction = new LocalUserTransaction();

    public TransactionService(Properties props)
    {
        m_props = props;
    }

    /** The UserTransaction, as an ORB-local object so that the ORB can hand it out. */
    public LocalUserTransaction getUserTransaction()
    {
        return m_userTransaction;
    }

    public static class LocalUserTransaction extends org.omg.CORBA.LocalObject implements UserTransaction
    {
        private final UserTransaction m_ut = com.arjuna.ats.jta.UserTransaction.userTransaction();

        public void begin() throws NotSupportedException, SystemException
        {
            m_ut.begin();
        }

        public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException
        {
            m_ut.commit();
        }

        public void rollback() throws IllegalStateException, SecurityException, SystemException
        {
            m_ut.rollback();
        }

        public void setRollbackOnly() throws IllegalStateException, SystemException
        {
            m_ut.setRollbackOnly();
        }

        public int getStatus() throws SystemException
        {
            return m_ut.getStatus();
        }

        public void setTransactionTimeout(int seconds) throws SystemException
        {
            m_ut.setTransactionTimeout(seconds);
        }
    }
}
