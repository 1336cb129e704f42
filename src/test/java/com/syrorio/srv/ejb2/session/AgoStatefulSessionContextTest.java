/*
 * Tests waiting around activation and passivation on AgoStatefulSessionContext with threads and
 * latches. newContext builds a bare context over a container and an AgoBeanInfo; each test sets
 * m_bean and m_state directly, blocks the first activation or passivation on a latch, starts more
 * threads while it is inside, then releases it and checks by join whether all end within 5
 * seconds. Threads are daemons and swallow runtime exceptions, so one left blocked does not hold
 * up the JVM and a failure shows only as isAlive. The 200 ms sleeps let each new thread reach its
 * wait first.
 */
package com.syrorio.srv.ejb2.session;

import static org.junit.Assert.assertFalse;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Test;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;

/**
 * A passivated stateful bean is activated again by the first caller; the others wait for it.
 */
public class AgoStatefulSessionContextTest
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
    public void passivatorWaitingOnAFailedPassivationGoesOn() throws Exception
    {
        final CountDownLatch passivating = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AgoStatefulSessionContext ctx = newContext();
        ctx.m_bean = new SessionBean() {
            public void ejbActivate() {}
            public void ejbPassivate() {
                passivating.countDown();
                try {
                    release.await();
                } catch (InterruptedException x) {}
            }
            public void ejbRemove() {}
            public void setSessionContext(SessionContext sc) {}
        };
        // Only an active bean is passivated, so the first passivator reaches ejbPassivate.
        ctx.m_state = 1; // ACTIVE

        // No connection is given, so storing the passivated bean fails.
        passivate(ctx);
        // Waits until the first passivation is inside ejbPassivate.
        passivating.await();
        // A caller and then a second passivator arrive while the first passivation runs.
        Thread caller = call(ctx);
        Thread.sleep(200);
        Thread passivator = passivate(ctx);
        Thread.sleep(200);
        // Ends ejbPassivate; the store then fails, and both waiters must still go on.
        release.countDown();
        caller.join(5000);
        passivator.join(5000);
        assertFalse("a caller still waits after the passivation failed", caller.isAlive());
        assertFalse("a passivator still waits after the passivation failed", passivator.isAlive());
    }

    private static Thread passivate(final AgoStatefulSessionContext ctx)
    {
        Thread t = new Thread(() -> {
            try {
                // A null connection and an empty key.
                ctx.tryToPassivate(null, new byte[0]);
            } catch (RuntimeException x) {}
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
        // A fresh context, container and info for each call, so the two tests share nothing.
        final AgoStatefulSessionContext ctx = newContext();
        ctx.m_bean = new SessionBean() {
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
            public void setSessionContext(SessionContext sc) {}
        };
        ctx.m_state = 3; // PASSIVE, as a passivation leaves it

        // The first caller is not kept; it blocks in ejbActivate until release opens.
        call(ctx);
        activating.await();
        // Started only once the first caller is inside ejbActivate.
        Thread second = call(ctx);
        Thread.sleep(200);
        release.countDown();
        second.join(5000);
        // Still alive after a 5 second join means still blocked.
        return second.isAlive();
    }

    private static AgoStatefulSessionContext newContext() throws Exception
    {
        // Every call on the server proxy gives null.
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(AgoStatefulSessionContextTest.class.getClassLoader(),
            new Class[] { AgiHttpd.class }, (p, m, a) -> null);
        MetaData bean = new MetaData("EJBBean");
        bean.setValue("EJBName", "Cart");
        final AgoEJB2Container container = new AgoEJB2Container(server, null, null, "ejb2");
        final AgoBeanInfo info = new AgoBeanInfo(container, new HashMap(), new String[0], bean,
            AgoStatefulSessionContextTest.class.getClassLoader()) {
            // dump is overridden empty to make the anonymous subclass.
            public void dump(PrintStream out) {}
        };
        // The instance initializer sets the fields the context reads.
        return new AgoStatefulSessionContext() {
            { m_info = info; m_container = container; }
        };
    }

    private static Thread call(final AgoStatefulSessionContext ctx)
    {
        Thread t = new Thread(() -> {
            try {
                // Callers reach the bean through checkIfValid, which starts or waits for the
                // activation.
                ctx.checkIfValid();
            } catch (RuntimeException x) {}
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
