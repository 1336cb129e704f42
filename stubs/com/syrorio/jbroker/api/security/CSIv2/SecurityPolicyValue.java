/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security.CSIv2;

import java.io.Serializable;

/** The CSIv2 settings of a POA: transport protection, client authentication, identity assertion. */
public class SecurityPolicyValue implements Serializable
{
    public final SecureTransportInfo transport;
    public final ClientAuthInfo      clientAuth;
    public final boolean             supportsIdentityAssertion;

    public SecurityPolicyValue(SecureTransportInfo transport, ClientAuthInfo clientAuth,
                               boolean supportsIdentityAssertion)
    {
        this.transport = transport;
        this.clientAuth = clientAuth;
        this.supportsIdentityAssertion = supportsIdentityAssertion;
    }
}
