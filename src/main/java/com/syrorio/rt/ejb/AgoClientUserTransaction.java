/*
 * Runs each user-transaction operation twice: first on a local JTS UserTransaction reached through
 * the ORB, then on the remote server through the AgiRemoteUserTransaction stub, passing the
 * session id each time. getJTS builds the local transaction lazily, once, and keeps it in a static
 * field shared by all instances. RemoteExceptions from the stub go through
 * throwUserTransactionException, which returns the wrapped transaction exception so each caller
 * can rethrow it under one of its own declared types, or throws SystemException itself. Begin and
 * commit add a compensating rollback when one side fails.
 */
package com.syrorio.rt.ejb;

import com.syrorio.jbroker.api.transaction.TSIdentification;
import com.syrorio.jts.client.TransactionService;
import com.syrorio.orb.util.AgoOrbSingleton;

import java.rmi.RemoteException;
import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * This class implements the AgiUserTransaction interface and delegates
 * the XA-related behavior to a AgiRemoteUserTransaction stub using RMI.
 *
 */
public class AgoClientUserTransaction implements AgiUserTransaction
{
        /**
         * Remote stub; every operation passes m_Sessionid to it.
         */
        private AgiRemoteUserTransaction  m_rUTx;
        /**
         * Holds the exception unpacked from the most recent failed remote call; each failing
         * operation overwrites it.
         */
        private Throwable original_exception;
        /**
         * Host and port that getJTS joins into the remote transaction service address; they are
         * read only while the shared local transaction is first built.
         */
        private String m_iiopTargetServer;
        private int m_iiopNameServicePort;
        /**
         * Static, so the first instance to call getJTS fixes the local transaction for all later
         * instances, whatever their own server and port.
         */
        private static UserTransaction m_JTSuserTrans = null;
        private String m_Sessionid;
        
        public AgoClientUserTransaction(AgiRemoteUserTransaction rUTx, String iiopTargetServer, int iiopNameServicePort, String Sessionid)
        {
                m_rUTx = rUTx;
                m_iiopTargetServer = iiopTargetServer;
                m_iiopNameServicePort = iiopNameServicePort;
                m_Sessionid = Sessionid;
        }

    public void begin()
        throws NotSupportedException, SystemException {
                try {
                        // The local JTS transaction begins before the remote one. If the remote
                        // begin fails, the local transaction is rolled back.
                        getJTS().begin();
                    m_rUTx.begin(m_Sessionid);
                } catch(RemoteException r) {
                        // Undoes the local begin so no local transaction stays open without its
                        // remote side; a failure here is only printed, so the remote error is
                        // still the one reported.
                        try {
                                getJTS().rollback();
                        } catch(Exception e) {
                                e.printStackTrace();
                        }
                        original_exception = throwUserTransactionException(r);
                        if(original_exception instanceof NotSupportedException)
                                throw (NotSupportedException)original_exception;
                        else if(original_exception instanceof IllegalStateException)
                                throw (IllegalStateException)original_exception;
                        else if(original_exception instanceof SecurityException)
                                throw (SecurityException)original_exception;
                        else if(original_exception instanceof SystemException)
                                throw (SystemException)original_exception;
                }
        }
    public void commit()
        throws RollbackException,
        HeuristicMixedException,
        HeuristicRollbackException,
        SecurityException,
        IllegalStateException,
        SystemException {
                // A flag is used instead of a catch so the local commit exception passes up
                // unchanged while the finally block still sees that it happened.
                boolean localCommitted = false;
                try {
                        // The remote commit runs only after the local commit succeeds. If the
                        // local commit throws, the remote transaction is rolled back and the
                        // local exception is kept.
                        getJTS().commit();
                        localCommitted = true;
                } finally {
                        if (!localCommitted) {
                                try {
                                        // Runs only when the local commit threw; its own failure
                                        // is printed and swallowed, so the local exception is the
                                        // one that propagates.
                                        m_rUTx.rollback(m_Sessionid);
                                } catch(Exception e) {
                                        e.printStackTrace();
                                }
                        } else try {
                                m_rUTx.commit(m_Sessionid);
                        } catch(RemoteException r) {
                                // For example, a RemoteException whose detail is a
                                // HeuristicMixedException is rethrown below as that type, while a
                                // null detail makes throwUserTransactionException throw
                                // SystemException itself.
                                original_exception = throwUserTransactionException(r);
                                if(original_exception instanceof RollbackException)
                                        throw (RollbackException)original_exception;
                                else if(original_exception instanceof HeuristicMixedException)
                                        throw (HeuristicMixedException)original_exception;
                                else if(original_exception instanceof HeuristicRollbackException)
                                        throw (HeuristicRollbackException)original_exception;
                                else if(original_exception instanceof SecurityException)
                                        throw (SecurityException)original_exception;
                                else if(original_exception instanceof IllegalStateException)
                                        throw (IllegalStateException)original_exception;
                                else if(original_exception instanceof SystemException)
                                        throw (SystemException)original_exception;
                        }
                }
        }

        /**
         * Builds the address from the stored host and port (host appsrv and port 9010 give
         * "iiop:appsrv:9010"), registers a TransactionService with the ORB and resolves its
         * UserTransaction. On InvalidName the trace is printed and the field stays null, so the
         * next call tries again.
         */
        private UserTransaction getJTS() {
                // lazily set up the shared JTS UserTransaction through the ORB
                if (m_JTSuserTrans==null) {
                        try {
                                // point the transaction service at the remote server over IIOP
                                Properties props = new Properties();
                                String iiopName = (new StringBuffer()).append("iiop:").append(m_iiopTargetServer).append(":").append(m_iiopNameServicePort).toString();
                                props.setProperty("transaction.service.remote.addresses", iiopName);
                                TransactionService jts = new TransactionService(props);
                                ORB  iiopOrb = AgoOrbSingleton.getOrbSingleton().getOrb();

                                // The ORB must offer a TSIdentification initial reference of the
                                // jBroker type for this cast to hold.
                                TSIdentification tsIdent = (TSIdentification) iiopOrb.resolve_initial_references ("TSIdentification");

                                tsIdent.identifyTransactionService(jts);// identify the transaction service to the ORB
                                m_JTSuserTrans = (UserTransaction) iiopOrb.resolve_initial_references ("UserTransaction");

                        } catch (InvalidName e) {
                                e.printStackTrace();
                        }
                }
                return m_JTSuserTrans;
        }

    public int getStatus() throws SystemException {
                int status=0;
                try {
                        // The value returned is the local status; the remote call that follows can
                        // still fail the whole method through the catch below.
                        status = getJTS().getStatus();
                        m_rUTx.getStatus(m_Sessionid);
                } catch(RemoteException r){
                        original_exception = throwUserTransactionException(r);
                        if(original_exception instanceof SystemException)
                                throw (SystemException)original_exception;
                        else if(original_exception instanceof RuntimeException)
                                throw (RuntimeException)original_exception;
                        // Any other detail type, such as a RollbackException, is wrapped in a
                        // SystemException that carries its message.
                        throw new SystemException(original_exception.getMessage());
                }
                return status;
        }
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
                try {
                        // The remote rollback runs even if the local rollback throws.
                        getJTS().rollback();
                } finally {
                        // If this remote rollback throws, Java discards any exception the local
                        // rollback raised and the remote one propagates instead.
                        try {
                                m_rUTx.rollback(m_Sessionid);
                        } catch(RemoteException r){
                                original_exception = throwUserTransactionException(r);
                                if(original_exception instanceof SecurityException)
                                        throw (SecurityException)original_exception;
                                else if(original_exception instanceof IllegalStateException)
                                        throw (IllegalStateException)original_exception;
                                else if(original_exception instanceof SystemException)
                                        throw (SystemException)original_exception;
                        }
                }

        }
    public void setRollbackOnly() throws IllegalStateException, SystemException {
                try {
                        // The local call comes first; if it throws, the remote call is skipped.
                        getJTS().setRollbackOnly();
                        m_rUTx.setRollbackOnly(m_Sessionid);
                } catch(RemoteException r){
                        original_exception = throwUserTransactionException(r);
                        if(original_exception instanceof IllegalStateException)
                                throw (IllegalStateException)original_exception;
                        else if(original_exception instanceof SystemException)
                                throw (SystemException)original_exception;
                }
        }
    public void setTransactionTimeout(int seconds)
        throws SystemException {
                try {
                        // The local timeout is set first; a SystemException from it skips the
                        // remote call.
                        getJTS().setTransactionTimeout(seconds);
                        m_rUTx.setTransactionTimeout(m_Sessionid, seconds);
                } catch(RemoteException r){
                        original_exception = throwUserTransactionException(r);
                        if(original_exception instanceof SystemException)
                                throw (SystemException)original_exception;
                        else if(original_exception instanceof RuntimeException)
                                throw (RuntimeException)original_exception;
                        throw new SystemException(original_exception.getMessage());
                }

        }
        /**
         * Returns r.detail when it is one of the seven listed transaction or security exception
         * types, so the caller can rethrow it under its declared type. It throws SystemException
         * instead when detail is null (after printing the trace, with the RemoteException's
         * message) or of any other type (with the detail's message).
         */
        public Throwable throwUserTransactionException(RemoteException r)
        throws SystemException
        {
                if (r.detail == null ) {
                        r.printStackTrace();
                        throw new SystemException (r.getMessage());
                } else if (r.detail instanceof NotSupportedException) {
                        return r.detail;
                } else if (r.detail instanceof RollbackException) {
                        return r.detail;
                } else if (r.detail instanceof HeuristicMixedException) {
                        return r.detail;
                } else if (r.detail instanceof HeuristicRollbackException) {
                        return r.detail;
                } else if (r.detail instanceof SecurityException) {
                        return r.detail;
                } else if (r.detail instanceof IllegalStateException) {
                        return r.detail;
                } else if (r.detail instanceof SystemException) {
                        return r.detail;
                } else {
                        throw new SystemException(r.detail.getMessage());
                }
        }
}
