/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security.CSIv2;

/** The POA policy that carries a CSIv2 security setting (SecurityPolicyValue). */
public interface SecurityPolicy extends org.omg.CORBA.Policy
{
    public static final int POLICY_TYPE = 1245839361;

    public SecurityPolicyValue value();
}
