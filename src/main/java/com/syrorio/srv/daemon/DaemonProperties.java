package com.syrorio.srv.daemon;

import java.util.Properties;

/**
 * The server's settings: its stored and local properties over a set of defaults.
 */
public class DaemonProperties extends Properties
{
    public DaemonProperties()
    {
    }

    public DaemonProperties(Properties defaults)
    {
        super(defaults);
    }
}
