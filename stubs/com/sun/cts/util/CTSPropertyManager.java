// Stand-in for the compatibility-test harness's property manager: the test properties are the
// JVM's system properties (-Dname=value), as the harness stand-in (com.sun.cts.harness.Harness) sets them.
package com.sun.cts.util;

public class CTSPropertyManager
{
    private static final CTSPropertyManager s_instance = new CTSPropertyManager();

    public static CTSPropertyManager getCTSPropertyManager()
    {
        return s_instance;
    }

    public String getProperty(String name) throws PropertyNotSetException
    {
        String value = System.getProperty(name);
        if (value == null)
            throw new PropertyNotSetException(name);
        return value;
    }
}
