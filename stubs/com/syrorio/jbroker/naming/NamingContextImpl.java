/*
 * Stand-in for the maker's own ORB (not served by any registry): its CosNaming service. Hands on
 * to the transient name service of glassfish-corba; this object is a reference to that service's
 * root naming context.
 */
package com.syrorio.jbroker.naming;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CosNaming.NamingContextExtHelper;

public class NamingContextImpl extends ObjectImpl
{
    private static final String[] IDS = { NamingContextExtHelper.id(), "IDL:omg.org/CosNaming/NamingContext:1.0" };

    public NamingContextImpl(ORB orb)
    {
        TransientNameService service = new TransientNameService((com.sun.corba.ee.spi.orb.ORB) orb);
        _set_delegate(((ObjectImpl) service.initialNamingContext())._get_delegate());
    }

    public String[] _ids()
    {
        return IDS.clone();
    }
}
