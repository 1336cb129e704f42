/*
 * Checks that addHomeObject throws RemoteException for a home that cannot be deployed, and that
 * the container then lists no home. The server and database are dynamic proxies: the server
 * answers false to every boolean method and null to the rest, and the database gives only its
 * name. The home is an anonymous subclass whose instance initializer sets the fields a deploy
 * reads.
 */
package com.syrorio.srv.ejb;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.rmi.RemoteException;

import org.junit.Test;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiHttpd;

/**
 * A home that cannot be deployed is neither listed nor reported as deployed.
 */
public class AgoEJBContainerTest
{
    @Test
    public void failedDeployIsReportedAndLeavesNoHome() throws Exception
    {
        // No ORB platform has handed in a server ORB, so the home's POA cannot be made.
        AgiHttpd server = (AgiHttpd) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AgiHttpd.class }, (p, m, a) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
        // Every other call on the database proxy gives null.
        AgiDatabase db = (AgiDatabase) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] { AgiDatabase.class }, (p, m, a) -> m.getName().equals("getName") ? "sales" : null);
        AgoEJBContainer container = new AgoEJBContainer(server, db, null, "ejb");
        MetaData meta = new MetaData("EJBBean");
        meta.setValue("EJBName", "Cart");
        final AgoEJBBeanInfo info = new AgoEJBBeanInfo(container, null, null, meta);
        AgoEJBSessionHome home = new AgoEJBSessionHome() {
            { m_beanClassLoader = AgoEJBContainerTest.class.getClassLoader(); m_info = info; }
        };
        try {
            // A RemoteException is the expected outcome; any return counts as a reported success.
            container.addHomeObject("Cart", home);
            fail("the failed deploy was reported as a success");
        } catch (RemoteException x) {}
        // The failed home must not be left among the container's homes.
        assertFalse("the failed home is listed", container.enumerateHomeObjects().hasMoreElements());
    }
}
