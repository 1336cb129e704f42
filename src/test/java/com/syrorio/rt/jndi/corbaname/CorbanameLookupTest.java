/*
 * Starts one JBroker ORB for the whole class on a free local port, binds a new root naming context
 * as its NameService, and shuts the ORB down after the last test. Each test builds its own
 * InitialContext with the rt.jndi URL package prefix and resolves corbaname: URLs, where the part
 * after # names a path under the root.
 */
package com.syrorio.rt.jndi.corbaname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.naming.NamingContextImpl;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * corbaname: names resolve through the URL context of rt.jndi against the name service that
 * the server's ORB starts (as OrbLoader starts it).
 */
public class CorbanameLookupTest
{
    /**
     * ORB shared by all tests of the class; created in startNameService and shut down in stop.
     */
    private static ORB    s_orb;
    /**
     * corbaname: URL of the root context on the chosen port, without a # part; tests append #path
     * to reach names under the root.
     */
    private static String s_url;

    @BeforeClass
    public static void startNameService() throws Exception
    {
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        props.put("ORBHost", "localhost");
        props.put("ORBPort", String.valueOf(port));
        s_orb = ORB.init((String[]) null, props);
        NamingContextImpl root = new NamingContextImpl(s_orb);
        ((InitialReferencesService) s_orb.resolve_initial_references("InitialReferencesService"))
            .bind("NameService", root, false);
        s_url = "corbaname:iiop:localhost:" + port;
    }

    @AfterClass
    public static void stop()
    {
        s_orb.shutdown(false);
    }

    private static Context initialContext() throws Exception
    {
        Hashtable env = new Hashtable();
        env.put(Context.URL_PKG_PREFIXES, "com.syrorio.rt.jndi");
        return new InitialContext(env);
    }

    @Test
    public void boundNameIsFoundThroughCorbanameUrl() throws Exception
    {
        Context root = (Context) initialContext().lookup(s_url);
        // Creates ejb under the root and inner under ejb, so the path ejb/inner exists for the
        // lookup below.
        root.createSubcontext("ejb").createSubcontext("inner");
        // The # fragment is a stringified name resolved from the root; getNameInNamespace gives
        // the same components back joined with /.
        Context inner = (Context) initialContext().lookup(s_url + "#ejb/inner");
        assertEquals("ejb/inner", inner.getNameInNamespace());
    }

    @Test
    public void unknownNameFails() throws Exception
    {
        try {
            // No component of no/such/bean is bound, so the lookup raises NameNotFoundException
            // instead of returning null.
            initialContext().lookup(s_url + "#no/such/bean");
            fail("lookup of an unbound name succeeded");
        } catch (NameNotFoundException expected) {
        }
    }
}
