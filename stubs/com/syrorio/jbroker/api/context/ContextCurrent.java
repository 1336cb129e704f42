/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.context;

/** Context data that travels with each request of the current thread. */
public interface ContextCurrent extends org.omg.CORBA.Current
{
    public byte[] getContext();

    public void setContext(byte[] data);
}
