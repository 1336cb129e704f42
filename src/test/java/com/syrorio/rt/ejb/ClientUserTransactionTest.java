/*
 * Drives AgoClientUserTransaction against an in-memory AgiRemoteUserTransaction that records each
 * call and fails for chosen transaction ids. Before each test the JBroker ORB is selected and the
 * transaction object store is pointed at a new temporary directory. The tests check the order of
 * calls seen on the remote side, the local status after begin and commit, and that a failure
 * inside a remote call reaches the caller as the javax.transaction exception it wraps.
 */
package com.syrorio.rt.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;

import org.junit.Before;
import org.junit.Test;

/**
 * The client's UserTransaction runs a local transaction through the ORB's transaction service
 * and tells the server's remote transaction of each step; a remote rollback failure comes back
 * as the transaction exception it carries.
 */
public class ClientUserTransactionTest
{
    /**
     * Remote side that records begin, commit and rollback as "verb id" strings; id "refused" makes
     * begin throw and id "doomed" makes commit throw, each wrapping a javax.transaction exception
     * in a RemoteException.
     */
    static class Remote implements AgiRemoteUserTransaction
    {
        /**
         * Order of remote calls, compared by the tests as one list string.
         */
        final List calls = new ArrayList();

        public void begin(String id) throws RemoteException
        {
            calls.add("begin " + id);
            if (id.equals("refused"))
                throw new RemoteException("server refused", new SystemException("no transactions"));
        }
        public void commit(String id) throws RemoteException
        {
            calls.add("commit " + id);
            if (id.equals("doomed"))
                throw new RemoteException("server rolled back", new RollbackException("rolled back"));
        }
        /**
         * Reports ACTIVE for any id; setRollbackOnly and setTransactionTimeout do nothing.
         */
        public int getStatus(String id) { return Status.STATUS_ACTIVE; }
        public void rollback(String id) { calls.add("rollback " + id); }
        public void setRollbackOnly(String id) { }
        public void setTransactionTimeout(String id, int seconds) { }
        /**
         * Returns itself, so a remote transaction created from it records into the same list.
         */
        public AgiRemoteUserTransaction createRemoteTransaction() { return this; }
    }

    @Before
    public void transactionService() throws Exception
    {
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        // A new temporary directory for each test gives the transaction object store an empty
        // location; both property names are set to the same path.
        String store = java.nio.file.Files.createTempDirectory("txstore").toString();
        System.setProperty("ObjectStoreEnvironmentBean.objectStoreDir", store);
        System.setProperty("com.arjuna.ats.arjuna.objectstore.objectStoreDir", store);
    }

    @Test
    public void localAndRemoteTransactionGoTogether() throws Exception
    {
        Remote remote = new Remote();
        // Arguments are the remote object, a host, a port of 0 and an id; the recorded calls show
        // that each remote call carries s1.
        AgoClientUserTransaction ut = new AgoClientUserTransaction(remote, "localhost", 0, "s1");
        ut.begin();
        assertEquals(Status.STATUS_ACTIVE, ut.getStatus());
        ut.commit();
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        ut.begin();
        ut.rollback();
        // Each begin, commit and rollback on the client reaches the remote side once and in the
        // same order.
        assertEquals("[begin s1, commit s1, begin s1, rollback s1]", remote.calls.toString());

        AgoClientUserTransaction doomed = new AgoClientUserTransaction(remote, "localhost", 0, "doomed");
        doomed.begin();
        try {
            // On id doomed the remote RollbackException cause is expected at the caller as
            // RollbackException, not as the RemoteException around it.
            doomed.commit();
            fail("the server's rollback was not reported");
        } catch (RollbackException expected) {
        }
    }

    @Test
    public void aRefusedRemoteBeginLeavesNoLocalTransaction() throws Exception
    {
        Remote remote = new Remote();
        AgoClientUserTransaction refused = new AgoClientUserTransaction(remote, "localhost", 0, "refused");
        try {
            // On id refused the remote SystemException cause comes back as SystemException.
            refused.begin();
            fail("the server's refusal was not reported");
        } catch (SystemException expected) {
        }
        // A new transaction object right after the refused begin reports no transaction, and begin
        // and rollback then run normally.
        AgoClientUserTransaction ut = new AgoClientUserTransaction(remote, "localhost", 0, "s2");
        assertEquals(Status.STATUS_NO_TRANSACTION, ut.getStatus());
        ut.begin();
        ut.rollback();
    }
}
