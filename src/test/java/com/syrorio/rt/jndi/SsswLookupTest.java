package com.syrorio.rt.jndi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.naming.NamingContextImpl;
import com.syrorio.orb.util.AgoOrbSingleton;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;

import org.junit.Test;
import org.omg.CORBA.ORB;

/**
 * The client's initial context resolves sssw: names that give the server's name service port
 * through that name service, over the ORB.
 */
public class SsswLookupTest
{
    @Test
    public void ssswNameResolvesThroughTheNameService() throws Exception
    {
        System.setProperty("org.omg.CORBA.ORBClass", "com.syrorio.jbroker.orb.ORB");
        int port;
        // Port 0 lets the system choose an unused port; the socket is closed before the ORB is
        // given that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Properties props = new Properties();
        props.put("ORBHost", "localhost");
        props.put("ORBPort", String.valueOf(port));
        ORB orb = ORB.init((String[]) null, props);
        AgoOrbSingleton.getOrbSingleton().initializeOrb(orb, "localhost", port);
        // The root context is bound under NameService, the initial reference that a corbaname: URL
        // without an explicit key resolves.
        NamingContextImpl root = new NamingContextImpl(orb);
        ((InitialReferencesService) orb.resolve_initial_references("InitialReferencesService"))
            .bind("NameService", root, false);
        Hashtable env = new Hashtable();
        env.put(Context.URL_PKG_PREFIXES, "com.syrorio.rt.jndi");
        ((Context) new InitialContext(env).lookup("corbaname:iiop:localhost:" + port)).createSubcontext("beans");

        // The client context keeps the URL package prefix in the same environment and adds
        // AgInitCtxFactory as its initial factory.
        env.put(Context.INITIAL_CONTEXT_FACTORY, AgInitCtxFactory.class.getName());
        Context client = new InitialContext(env);
        Context beans = (Context) client.lookup("sssw://localhost/RMI:" + port + "/beans");
        // The name in the namespace is the path under the root, showing the lookup reached the
        // subcontext created above.
        assertEquals("beans", beans.getNameInNamespace());
        try {
            client.lookup("sssw://localhost/RMI:" + port + "/beans/NoSuchBean");
            fail("an unbound sssw: name was found");
        } catch (NameNotFoundException expected) {
        }
        try {
            // A CompositeName without a URL scheme goes to the initial factory's context, which
            // also reports an unbound name as NameNotFoundException.
            client.lookup(new CompositeName("NoSuchName"));
            fail("an unbound composite name was found");
        } catch (NameNotFoundException expected) {
        }
        AgoOrbSingleton.getOrbSingleton().shutdown(false);
    }
}
