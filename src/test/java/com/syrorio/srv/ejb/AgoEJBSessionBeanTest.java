package com.syrorio.srv.ejb;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.junit.Test;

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
        helper.finishRestore(home, false);

        call(helper);
        activating.await();
        Thread second = call(helper);
        Thread.sleep(200);
        release.countDown();
        second.join(5000);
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
