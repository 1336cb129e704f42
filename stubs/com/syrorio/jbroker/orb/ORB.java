/*
 * Stand-in for the maker's own ORB (not served by any registry). It is the served ORB of
 * glassfish-corba, with the ORB's own settings (ORBHost, ORBPort) mapped onto the served ORB's,
 * its root POA handed out as the ORB's own POA type, and the ORB's own initial references
 * (SecurityCurrent, InitialReferencesService, TSIdentification) registered.
 * Selected with -Dorg.omg.CORBA.ORBClass=com.syrorio.jbroker.orb.ORB.
 */
package com.syrorio.jbroker.orb;

import com.sun.corba.ee.impl.orb.ORBImpl;
import com.sun.corba.ee.spi.misc.ORBConstants;
import com.syrorio.jbroker.api.bootstrap.InitialReferencesService;
import com.syrorio.jbroker.api.transaction.TSIdentification;

import java.util.Properties;

import org.omg.CORBA.ORBPackage.InvalidName;

public class ORB extends ORBImpl
{
    static {
        // the served ORB's management beans fail on Java 17 type bounds unless told to skip them
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
    }

    private RootPOA m_rootPOA;

    protected void set_parameters(String[] args, Properties props)
    {
        Properties p = new Properties();
        if (props != null)
            p.putAll(props);
        if (p.getProperty("ORBPort") != null)
            p.setProperty(ORBConstants.SERVER_PORT_PROPERTY, p.getProperty("ORBPort"));
        if (p.getProperty("ORBHost") != null)
            p.setProperty(ORBConstants.SERVER_HOST_PROPERTY, p.getProperty("ORBHost"));
        p.setProperty("org.omg.PortableInterceptor.ORBInitializerClass." + Initializer.class.getName(), "");
        super.set_parameters(args, p);
        try {
            register_initial_reference("SecurityCurrent", Initializer.CURRENT);
            register_initial_reference("InitialReferencesService", new InitialReferencesService(this));
            register_initial_reference("TSIdentification", new TSIdentification(this));
        } catch (InvalidName ex) {
            throw new org.omg.CORBA.INITIALIZE(ex.toString());
        }
    }

    /** The served ORB asks for its own root POA too, and needs its own class back. */
    private static boolean calledByServedOrb()
    {
        String caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.skip(2).findFirst()).get().getClassName();
        return caller.startsWith("com.sun.corba.") || caller.startsWith("org.glassfish.");
    }

    public org.omg.CORBA.Object resolve_initial_references(String id) throws InvalidName
    {
        org.omg.CORBA.Object obj = super.resolve_initial_references(id);
        if (!"RootPOA".equals(id) || calledByServedOrb())
            return obj;
        synchronized (this) {
            if (m_rootPOA == null)
                m_rootPOA = new RootPOA((org.omg.PortableServer.POA) obj);
            return m_rootPOA;
        }
    }
}
