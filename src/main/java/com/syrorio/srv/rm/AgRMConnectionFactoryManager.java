package com.syrorio.srv.rm;

import java.util.Enumeration;

/**
 * Keeps the server's resource manager connection factories (its data sources).
 */
public interface AgRMConnectionFactoryManager
{
    public Enumeration getFactories();
}
