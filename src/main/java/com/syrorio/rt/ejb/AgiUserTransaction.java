package com.syrorio.rt.ejb;

import java.rmi.RemoteException;

import javax.transaction.UserTransaction;

/**
 * A client's UserTransaction on a server: JTA's UserTransaction, whose remote failures are turned
 * back into the transaction exceptions they carry.
 */
public interface AgiUserTransaction extends UserTransaction
{
    public Throwable throwUserTransactionException(RemoteException r) throws javax.transaction.SystemException;
}
