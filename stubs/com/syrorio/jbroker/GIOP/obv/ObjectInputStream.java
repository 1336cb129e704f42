/*
 * Stand-in for the maker's own ORB (not served by any registry): the members the project calls,
 * handing on to glassfish-corba where an ORB does the work.
 */
package com.syrorio.jbroker.GIOP.obv;

import java.io.IOException;

/** The Java serialization stream of the ORB's value types. */
public abstract class ObjectInputStream extends java.io.ObjectInputStream
{
    protected ObjectInputStream() throws IOException
    {
    }
}
