/*
 * Checks that when checkEJBBegin turns a call away the stateful bean is left free for the next
 * call. A container, session bean info and local home are built from metadata for the bean class
 * Cart, and a context for key {1} is put into the info by hand. The server comes from idle, which
 * answers every call with a harmless value so the container can be built. The first checkEJBBegin
 * fails for lack of a transaction; a second one with another transaction argument must then let
 * the action continue.
 */
package com.syrorio.srv.ejb2.session;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TransactionRequiredLocalException;

import org.junit.Test;

import com.syrorio.rt.util.AgTimerManager;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.ejb2.base.AgoCompletionAction;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;

/**
 * A call on a stateful session bean that is turned away gives the bean back for the next call.
 */
public class AgoStatefulSessionComponentTest
{
    public static class Cart implements SessionBean
    {
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbRemove() {}
        public void setSessionContext(SessionContext sc) {}
    }

    @Test
    public void callTurnedAwayLeavesTheBeanFreeForTheNext() throws Exception
    {
        // Set before the container is built.
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB"); // as bin/run sets it
        AgiHttpd server = (AgiHttpd) idle(AgiHttpd.class);
        MetaData bean = new MetaData("EJBBean");
        bean.setValue("EJBName", "Cart");
        bean.setValue("EJBBeanClass", Cart.class.getName());
        bean.setValue("EJBLocalJndiName", "ejb/Cart");
        bean.setValue("EJBBeanLocation", "cart.jar");
        AgoEJB2Container container = new AgoEJB2Container(server, null, null, "ejb2");
        AgoSessionBeanInfo info = new AgoSessionBeanInfo(container, new HashMap(), new String[0], bean, getClass().getClassLoader());
        AgoLocalStatefulSessionHome home = new AgoLocalStatefulSessionHome() {
            public void remove(Object key) {}
        };
        // The home and info are registered before the component is tied to them.
        container.addEJB(home, info);

        AgoStatefulSessionKey key = new AgoStatefulSessionKey(new byte[] { 1 });
        AgoStatefulSessionContext ctxt = new AgoStatefulSessionContext(key, info);
        // The bean is set on the context directly, so no bean class is loaded from cart.jar.
        ctxt.m_bean = new Cart();
        // The component finds this context through the info by its key.
        info.putContext(key, ctxt);
        AgoLocalStatefulSessionComponent component = new AgoLocalStatefulSessionComponent() {
            public void remove() {}
        };
        component.initialize(home, container, info);
        component.setKey(key);

        try {
            component.checkEJBBegin(new AgoCompletionAction(), 0, 5); // mandatory, and no transaction
            fail("a mandatory method ran without a transaction");
        } catch (TransactionRequiredLocalException expected) {
        }
        AgoCompletionAction action = new AgoCompletionAction();
        // The same method index with another transaction argument.
        component.checkEJBBegin(action, 0, 1);
        // getContinue true means this call got through, so the failed call left the bean free.
        assertTrue("the next call was turned away", action.getContinue());
    }

    /**
     * A server part that does nothing: each call gives a default value, another such part, or a
     * timer that is never started.
     */
    private static Object idle(Class type)
    {
        // A primitive non-void type gets the sole element of a new one-length array, so int gives
        // 0 and boolean gives false; an interface gets another idle proxy, AgTimerManager gets a
        // new unstarted manager, and the rest null.
        return Proxy.newProxyInstance(AgoStatefulSessionComponentTest.class.getClassLoader(), new Class[] { type },
            (p, m, a) -> m.getReturnType().isPrimitive() && m.getReturnType() != void.class
                ? Array.get(Array.newInstance(m.getReturnType(), 1), 0)
                : m.getReturnType().isInterface() ? idle(m.getReturnType())
                : m.getReturnType() == AgTimerManager.class ? new AgTimerManager("timer") : null);
    }
}
