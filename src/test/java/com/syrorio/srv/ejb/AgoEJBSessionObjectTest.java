/*
 * Checks that a stateful bean with SessionSynchronization hears afterBegin and afterCompletion
 * once for one transaction even when two calls join it. Container, home and object are built by
 * hand: the server proxy answers false to boolean methods and null to the rest, the database proxy
 * gives null to all, and anonymous subclasses set their fields in instance initializers. Counter
 * records the callbacks; the transaction comes from AgTransactionManager.
 */
package com.syrorio.srv.ejb;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.transaction.TransactionManager;

import org.junit.Test;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.trans.AgTransactionManager;

/**
 * A stateful bean with session synchronization hears once of the begin and the completion of each
 * transaction it is called in.
 */
public class AgoEJBSessionObjectTest
{
    public static class Counter implements SessionBean, SessionSynchronization
    {
        /**
         * Read after the commit; each counts one callback.
         */
        int begins;
        int completions;

        public void afterBegin() { begins++; }
        public void beforeCompletion() {}
        public void afterCompletion(boolean committed) { completions++; }
        public void ejbActivate() {}
        public void ejbPassivate() {}
        public void ejbRemove() {}
        public void setSessionContext(SessionContext ctx) {}
    }

    @Test
    public void twoCallsInOneTransactionBeginAndCompleteTheBeanOnce() throws Exception
    {
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AgiHttpd.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        AgiDatabase db = (AgiDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AgiDatabase.class }, (p, m, a) -> null);
        final AgoEJBContainer container = new AgoEJBContainer(server, db, null, "ejb");
        MetaData meta = new MetaData("EJBBean");
        meta.setValue("EJBName", "Cart");
        final AgoEJBBeanInfo info = new AgoEJBBeanInfo(container, null, null, meta);
        final AgoEJBSessionHome home = new AgoEJBSessionHome() {
            { m_beanClassLoader = AgoEJBSessionObjectTest.class.getClassLoader(); m_info = info; }
        };
        AgoEJBSessionObject object = new AgoEJBSessionObject() {
            { m_container = container; m_home = home; m_info = info; }
        };
        AgoEJBSessionBean helper = new AgoEJBSessionBean(home);
        Counter bean = new Counter();
        // Ties the bean and its helper to the object before any call.
        object.setBean(bean, helper);

        TransactionManager tm = AgTransactionManager.getTransactionManager();
        tm.begin();
        try {
            for (int call = 0; call < 2; call++) {
                // Each call gets a fresh completion action bound to the same helper.
                AgoEJBCompletionAction action = new AgoEJBCompletionAction(null, null, null);
                action.setBeanHelper(helper);
                object.checkTransactionBegin(action, 2); // supports: joins the caller's transaction
            }
        } finally {
            // Committed in finally so the transaction is not left on the thread when a call
            // throws.
            tm.commit();
        }
        // Two calls in one transaction must give one begin, not two.
        assertEquals("begins heard for one transaction", 1, bean.begins);
        assertEquals("completions heard for one transaction", 1, bean.completions);
    }
}
