package com.syrorio.srv.api;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Keeps the recoverable session beans that take part in a transaction.
 */
public interface AgiSessBeanRecoveryMgr
{
    public void registerSessionBeanRecovery(Transaction trans, AgiRecoverableSessBean bean, byte[] key)
        throws SystemException, RollbackException;
}
