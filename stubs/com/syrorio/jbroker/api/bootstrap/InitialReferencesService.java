/*
 * Stand-in for the maker's own ORB (not served by any registry): the ORB's service of initial
 * references, handing on to the served ORB's register_initial_reference.
 */
package com.syrorio.jbroker.api.bootstrap;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

public class InitialReferencesService extends org.omg.CORBA.LocalObject
{
    private final ORB m_orb;

    public InitialReferencesService(ORB orb)
    {
        m_orb = orb;
    }

    /**
     * Makes obj the ORB's initial reference id, which also serves it under that object key for
     * corbaloc URLs. An id that is bound already keeps its object unless rebind is true; the
     * served ORB cannot replace one, so a rebind of a bound id fails with InvalidName.
     */
    public void bind(String id, org.omg.CORBA.Object obj, boolean rebind) throws InvalidName
    {
        try {
            ((com.sun.corba.ee.impl.orb.ORBImpl) m_orb).register_initial_reference(id, obj);
        } catch (InvalidName ex) {
            if (rebind)
                throw ex;
        }
    }
}
