/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.cluster;

import com.syrorio.jbroker.api.transport.TCPAddress;

import org.omg.CORBA.SystemException;

/** Picks the address of a clustered object that a client calls. */
public interface CustomPolicyController
{
    public TCPAddress getAddress(TCPAddress[] addrs, CustomPolicyContext context) throws SystemException;
}
