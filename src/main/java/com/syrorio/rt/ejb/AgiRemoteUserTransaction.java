/*
 * Remote interface that mirrors the UserTransaction operations, with each call naming the client
 * session by an id string and each able to fail with RemoteException alongside the transaction
 * exceptions it declares.
 */
package com.syrorio.rt.ejb;

import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.transaction.HeuristicMixedException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;

/**
 * This interface defines a simple RMI wrapper for the UserTransaction
 * methods.
 *
 */
public interface AgiRemoteUserTransaction extends Remote  {
        void begin(String Sessionid) 
        throws RemoteException, NotSupportedException;

        void commit(String Sessionid) 
        throws RemoteException, RollbackException, HeuristicMixedException, SecurityException, IllegalStateException;

        int getStatus(String Sessionid)
        throws RemoteException;

        void rollback(String Sessionid)
        throws RemoteException, IllegalStateException;

        void setRollbackOnly(String Sessionid)
        throws RemoteException, IllegalStateException;

        void setTransactionTimeout(String Sessionid, int seconds)
        throws RemoteException;
        /**
         * Unlike the other methods, this one takes no session id and returns another remote
         * transaction stub.
         */
        AgiRemoteUserTransaction createRemoteTransaction() throws RemoteException;
}
