package com.syrorio.srv.api;

import java.rmi.RemoteException;
import java.sql.Connection;

/**
 * A session bean whose state the recovery manager can passivate into its recovery log.
 */
public interface AgiRecoverableSessBean
{
    public boolean tryToPassivate(Connection dbConn, byte[] key) throws RemoteException;
}
