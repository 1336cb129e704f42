/*
 * Tests that the ORB platform manager, built from the orbPlatforms.xml test resource, hands out an
 * initializer for each platform name and that each one brings up a naming service on a port read
 * from the properties. Each test picks a free port, stores it under
 * com.syrorio.srv.nameServicePort and calls initialize. The JBroker test then reaches the service
 * through a corbaname: URL, the RMI test lists the registry on that port, and the Sun test gives
 * initialize the command line that starts an external name server.
 */
package com.syrorio.orb.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.orb.api.AgiOrbInit;
import com.syrorio.orb.api.OrbNotSupportedException;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.Test;

/**
 * The server's ORB platform, as orbPlatforms.xml names it, starts its ORB and name service; the
 * RMI platform starts a registry and the Sun platform launches the name server it is given.
 */
public class OrbPlatformTest
{
    /**
     * Parses the orbPlatforms.xml resource from the test class path into metadata and builds the
     * manager from it; the finally closes the stream whether initialize returns or throws.
     */
    private static AgoOrbPlatformMgr platforms() throws Exception
    {
        InputStream in = OrbPlatformTest.class.getClassLoader().getResourceAsStream("orbPlatforms.xml");
        try {
            return AgoOrbPlatformMgr.initialize(MetaDataParser.fromStreamNE(in));
        } finally {
            in.close();
        }
    }

    /**
     * Binding to port 0 lets the system choose an unused port, whose number is returned after the
     * socket is closed.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void platformOfTheSettingsStartsTheNameService() throws Exception
    {
        // Names the ORB class that org.omg.CORBA.ORB.init loads, so an ORB created while this test
        // runs is the JBroker one.
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        AgoOrbPlatformMgr mgr = platforms();
        int port = freePort();
        Properties props = new Properties();
        props.setProperty("com.syrorio.srv.nameServicePort", String.valueOf(port));

        assertTrue(mgr.getOrbInit("JBroker").initialize(props));
        Hashtable env = new Hashtable();
        env.put(Context.URL_PKG_PREFIXES, "com.syrorio.rt.jndi");
        // The rt.jndi URL package prefix lets InitialContext handle the corbaname: scheme, and the
        // lookup gives the root naming context served on the chosen port.
        Context ns = (Context) new InitialContext(env).lookup("corbaname:iiop:localhost:" + port);
        // Creating a subcontext and listing it back shows the service accepts bindings as well as
        // lookups; the root is expected to hold this one name.
        ns.createSubcontext("started");
        assertEquals("started", ns.list("").next().getName());
        // An unknown platform name raises OrbNotSupportedException instead of returning an
        // initializer.
        try {
            mgr.getOrbInit("no-such-orb");
            fail("an unknown ORB platform was found");
        } catch (OrbNotSupportedException expected) {
        }
        // Shuts down the ORB held by AgoOrbSingleton before the test ends.
        AgoOrbSingleton.getOrbSingleton().shutdown(false);
    }

    @Test
    public void rmiPlatformStartsItsRegistry() throws Exception
    {
        int port = freePort();
        Properties props = new Properties();
        props.setProperty("com.syrorio.srv.nameServicePort", String.valueOf(port));
        // A newly started registry has no bindings, so a list of length zero on the chosen port
        // shows that initialize started it there.
        assertTrue(platforms().getOrbInit("sunrmi").initialize(props));
        assertEquals(0, LocateRegistry.getRegistry(port).list().length);
    }

    @Test
    public void sunPlatformLaunchesItsNameServer() throws Exception
    {
        // Surefire's test class path, where it is set, is given to the child JVM so it can load
        // the name server class; otherwise the JVM's own class path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Properties props = new Properties();
        props.setProperty("com.syrorio.srv.nameServicePort", String.valueOf(freePort()));
        // AgOrbInit.nameServer holds the whole command line the Sun platform runs: the current
        // JDK's java binary, one system property, the class path and the TransientNameServer main
        // class.
        props.setProperty("AgOrbInit.nameServer", System.getProperty("java.home") + "/bin/java"
            + " -Dorg.glassfish.gmbal.no.multipleUpperBoundsException=true -cp " + cp
            + " com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer");
        // The initial context factory is set only around initialize and cleared in the finally so
        // later tests see the default JNDI setup.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "com.syrorio.rt.jndi.AgInitCtxFactory");
        AgiOrbInit init = platforms().getOrbInit("sun");
        try {
            assertTrue(init.initialize(props));
        } finally {
            // shutdown runs whether the assertion passes or fails.
            init.shutdown();
            System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
        }
    }
}
