/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.cluster;

/** The POA policy that carries a ClusterPolicyValue. */
public interface ClusterPolicy extends org.omg.CORBA.Policy
{
    public static final int POLICY_TYPE = 1245839363;

    public ClusterPolicyValue value();
}
