package com.syrorio.srv.trans;

import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

/**
 * The server's JTA transaction manager, one for the process. Hands on to the served
 * JTA transaction manager (Narayana).
 */
public final class AgTransactionManager
{
    private AgTransactionManager()
    {
    }

    public static TransactionManager getTransactionManager()
    {
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    public static UserTransaction getUserTransaction()
    {
        return com.arjuna.ats.jta.UserTransaction.userTransaction();
    }
}
