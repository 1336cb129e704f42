/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.transport;

import java.io.Serializable;

/** The transport addresses of a POA. */
public class TransportPolicyValue implements Serializable
{
    public final TCPAddress[] addresses;

    public TransportPolicyValue(TCPAddress[] addresses)
    {
        this.addresses = addresses;
    }
}
