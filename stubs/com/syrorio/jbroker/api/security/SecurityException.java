/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.api.security;

/** A security failure of the ORB. */
public class SecurityException extends RuntimeException
{
    public SecurityException()
    {
    }

    public SecurityException(String msg)
    {
        super(msg);
    }
}
