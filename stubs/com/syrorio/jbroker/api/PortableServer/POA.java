/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.PortableServer;

/** The ORB's POA. */
public interface POA extends org.omg.PortableServer.POA
{
}
