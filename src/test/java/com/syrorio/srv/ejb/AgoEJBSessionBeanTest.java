/*
 * Tests the waiting rules of AgoEJBSessionBean with threads and latches. A bean's ejbActivate or
 * ejbPassivate blocks on a latch so that a second caller or passivator can arrive while the first
 * is inside it; the test then releases the latch and checks by join whether the others end within
 * 5 seconds. Callers go through checkIfValid and passivators through tryToPassivate, each on a
 * daemon thread that swallows exceptions, so a thread left blocked does not keep the JVM alive and
 * a failure shows only as isAlive. The 200 ms sleeps give each new thread time to reach its wait
 * before the release.
 */
package com.syrorio.srv.ejb;

import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.CountDownLatch;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Test;

import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgUserConnection;

/**
 * A passivated stateful bean is activated again by the first caller; the others wait for it.
 */
public class AgoEJBSessionBeanTest
{
    @Test
    public void callerWaitingOnActivationGoesOnWhenItEnds() throws Exception
    {
        assertFalse("a caller still waits on the activated bean", secondCallerWaits(false));
    }

    @Test
    public void callerWaitingOnActivationGoesOnWhenItFails() throws Exception
    {
        assertFalse("a caller still waits after the activation failed", secondCallerWaits(true));
    }

    @Test
    public void callerAndPassivatorWaitingOnPassivationBothGoOn() throws Exception
    {
        // An in-memory Derby database lives as long as the JVM, so in one JVM this test can run
        // only once before CREATE TABLE fails.
        Connection db = DriverManager.getConnection("jdbc:derby:memory:sessbeans;create=true");
        // An AgSessBeans table with a key, a BLOB and a timestamp is made for the passivation to
        // use.
        db.createStatement().execute("CREATE TABLE AgSessBeans (ObjKey VARCHAR(64), Value BLOB, DateModified TIMESTAMP)");
        final AgConnection conn = new AgUserConnection(db, null, null);
        AgoEJBSessionHome home = new AgoEJBSessionHome() {
            { m_beanClassLoader = AgoEJBSessionBeanTest.class.getClassLoader(); }
        };
        final AgoEJBSessionBean helper = new AgoEJBSessionBean(home);
        // The bean is put straight into the helper's field.
        helper.m_bean = new SlowPassivation();

        // The first passivator is not kept; it blocks in ejbPassivate until release opens.
        passivate(helper, conn);
        // Waits until the first passivation is inside ejbPassivate, so the second passivator and
        // the caller arrive while it runs.
        SlowPassivation.passivating.await();
        Thread passivator = passivate(helper, conn);
        Thread.sleep(200);
        Thread caller = call(helper);
        Thread.sleep(200);
        // Ends the first passivation; the caller and the second passivator must then both finish.
        SlowPassivation.release.countDown();
        caller.join(5000);
        passivator.join(5000);
        assertFalse("a caller still waits after the passivation ended", caller.isAlive());
        assertFalse("a passivator still waits after the passivation ended", passivator.isAlive());
    }

    /** A bean whose first passivation holds until the test releases it. */
    public static class SlowPassivation implements SessionBean
    {
        /**
         * Both latches are static and count down once, so a second run in the same JVM finds them
         * already open.
         */
        static final CountDownLatch passivating = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        public void ejbActivate() {}
        public void ejbPassivate()
        {
            passivating.countDown();
            try {
                release.await();
            } catch (InterruptedException x) {}
        }
        public void ejbRemove() {}
        public void setSessionContext(SessionContext ctx) {}
    }

    private static Thread passivate(final AgoEJBSessionBean helper, final AgConnection conn)
    {
        Thread t = new Thread(() -> {
            try {
                // Each passivator passes the same key bytes.
                helper.tryToPassivate(conn, "session-1".getBytes());
            } catch (Exception x) {}
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Whether a second caller is still blocked once the first caller's activation has ended. */
    private static boolean secondCallerWaits(final boolean fails) throws Exception
    {
        final CountDownLatch activating = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        AgoEJBSessionHome home = new AgoEJBSessionHome() {
            { m_beanClassLoader = AgoEJBSessionBeanTest.class.getClassLoader(); }
        };
        final AgoEJBSessionBean helper = new AgoEJBSessionBean(home);
        helper.m_bean = new SessionBean() {
            public void ejbActivate() {
                activating.countDown();
                try {
                    release.await();
                } catch (InterruptedException x) {}
                if (fails)
                    throw new IllegalStateException("activation failed");
            }
            public void ejbPassivate() {}
            public void ejbRemove() {}
            public void setSessionContext(SessionContext ctx) {}
        };
        // Called before any caller; the test then relies on the first checkIfValid running
        // ejbActivate, as it waits on activating.
        helper.finishRestore(home, false);

        // The first caller is not kept; it blocks in ejbActivate until release opens.
        call(helper);
        activating.await();
        // Started only once the first caller is inside ejbActivate, so it meets an activation in
        // progress.
        Thread second = call(helper);
        Thread.sleep(200);
        release.countDown();
        second.join(5000);
        // Still alive after a 5 second join means still blocked.
        return second.isAlive();
    }

    private static Thread call(final AgoEJBSessionBean helper)
    {
        Thread t = new Thread(() -> {
            try {
                helper.checkIfValid();
            } catch (Exception x) {}
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
