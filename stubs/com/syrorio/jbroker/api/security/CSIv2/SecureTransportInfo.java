/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security.CSIv2;

import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.security.QualityOfProtection;

import java.io.Serializable;

/** The SSL transport of a CSIv2 POA. */
public class SecureTransportInfo implements Serializable
{
    public final QualityOfProtection qop;
    public final ClusterPolicyValue  addresses;
    public final boolean             protectionOptional;
    public final boolean             authenticateClient;
    public final boolean             tls;

    public SecureTransportInfo(QualityOfProtection qop, ClusterPolicyValue addresses,
                               boolean protectionOptional, boolean authenticateClient, boolean tls)
    {
        this.qop = qop;
        this.addresses = addresses;
        this.protectionOptional = protectionOptional;
        this.authenticateClient = authenticateClient;
        this.tls = tls;
    }
}
