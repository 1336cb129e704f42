/*
 * Stand-in for the maker's own ORB (not served by any registry): the ORB's hook for the
 * transaction service. Once a service is identified, the ORB's initial reference
 * "UserTransaction" is that service's UserTransaction.
 */
package com.syrorio.jbroker.api.transaction;

import com.syrorio.jts.client.TransactionService;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

public class TSIdentification extends org.omg.CORBA.LocalObject
{
    private final ORB m_orb;

    public TSIdentification(ORB orb)
    {
        m_orb = orb;
    }

    public void identifyTransactionService(TransactionService service)
    {
        try {
            ((com.sun.corba.ee.impl.orb.ORBImpl) m_orb).register_initial_reference("UserTransaction", service.getUserTransaction());
        } catch (InvalidName ex) {
            // a service was identified before: it stays
        }
    }
}
