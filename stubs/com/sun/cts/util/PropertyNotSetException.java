// Stand-in for the compatibility-test harness's exception for a test property that is not set.
package com.sun.cts.util;

public class PropertyNotSetException extends Exception
{
    public PropertyNotSetException(String name)
    {
        super("Property not set: " + name);
    }
}
