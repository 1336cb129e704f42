/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security.CSIv2;

/** The security current of a CSIv2-aware ORB. */
public interface SecurityCurrent extends com.syrorio.jbroker.api.security.SecurityCurrent
{
}
