/*
 * Part of the stand-in for the portable EJB handles: turns references into stringified IORs and
 * back with the ORB of the process (one made with default settings if none exists).
 */
package com.sun.ejb.portable;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.ORB;

final class PortableIor
{
    private static ORB s_orb;

    private PortableIor()
    {
    }

    private static ORB orb(Object ref)
    {
        if (ref instanceof Stub)
            return ((Stub) ref)._orb();
        synchronized (PortableIor.class) {
            if (s_orb == null)
                s_orb = ORB.init((String[]) null, null);
            return s_orb;
        }
    }

    static String toString(Object ref)
    {
        return ref == null ? null : orb(ref).object_to_string((org.omg.CORBA.Object) ref);
    }

    static Object toObject(String ior)
    {
        return ior == null ? null : orb(null).string_to_object(ior);
    }
}
