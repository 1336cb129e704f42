/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.cluster;

import com.syrorio.jbroker.api.transport.TCPAddress;

import java.io.Serializable;

/** The addresses under which a POA's objects are published, and how a client picks among them. */
public class ClusterPolicyValue implements Serializable
{
    public final TCPAddress   address;
    public final TCPAddress[] alternates;
    public final int          selection;

    public ClusterPolicyValue(TCPAddress address, TCPAddress[] alternates, int selection)
    {
        this.address = address;
        this.alternates = alternates;
        this.selection = selection;
    }
}
