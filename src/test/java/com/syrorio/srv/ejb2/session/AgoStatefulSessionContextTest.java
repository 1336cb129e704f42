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

    /** Whether a second caller is still blocked once the first caller's activation has ended. */
    private static boolean secondCallerWaits(final boolean fails) throws Exception
    {
        final CountDownLatch activating = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(AgoStatefulSessionContextTest.class.getClassLoader(),
            new Class[] { AgiHttpd.class }, (p, m, a) -> null);
        MetaData bean = new MetaData("EJBBean");
        bean.setValue("EJBName", "Cart");
        final AgoEJB2Container container = new AgoEJB2Container(server, null, null, "ejb2");
        final AgoBeanInfo info = new AgoBeanInfo(container, new HashMap(), new String[0], bean,
            AgoStatefulSessionContextTest.class.getClassLoader()) {
            public void dump(PrintStream out) {}
        };
        final AgoStatefulSessionContext ctx = new AgoStatefulSessionContext() {
            { m_info = info; m_container = container; }
        };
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

        call(ctx);
        activating.await();
        Thread second = call(ctx);
        Thread.sleep(200);
        release.countDown();
        second.join(5000);
        return second.isAlive();
    }

    private static Thread call(final AgoStatefulSessionContext ctx)
    {
        Thread t = new Thread(() -> {
            try {
                ctx.checkIfValid();
            } catch (RuntimeException x) {}
        });
        t.setDaemon(true);
        t.start();
        return t;
    }
}
