/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.cluster;

import org.omg.CORBA.SystemException;

/** What a custom address policy is told: the failure of the last try, if any. */
public interface CustomPolicyContext
{
    public SystemException getException();
}
