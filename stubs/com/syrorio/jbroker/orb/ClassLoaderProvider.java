/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.orb;

/** A servant that tells which class loader its calls run with. */
public interface ClassLoaderProvider
{
    public ClassLoader _getContextClassLoader();
}
