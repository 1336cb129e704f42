/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security.CSIv2;

import java.io.Serializable;

/** The client authentication (realm, and whether it is optional) of a CSIv2 POA. */
public class ClientAuthInfo implements Serializable
{
    public final String  realm;
    public final boolean optional;

    public ClientAuthInfo(String realm, boolean optional)
    {
        this.realm = realm;
        this.optional = optional;
    }
}
