/*
 * Reports fixed identifying values for the JRMP-based RMI platform; nothing here reads
 * configuration.
 */
package com.syrorio.orb.sun.rmi;

import com.syrorio.orb.api.AgiOrbQuery;

/**
 * Orb specific platform object access
 */
public class AgoOrbQuery implements AgiOrbQuery
{
// -------------------------------------------------------------
// constructors
// -------------------------------------------------------------

public AgoOrbQuery() 
{
}

// -------------------------------------------------------------


public String getProtocolName() 
{
    return "jrmp";
}

public String getStubClassFileName()
{
    // Returned exactly as written; whatever locates the stub archive relies on this name.
    return "SilverServerSun_RMI.zip";
}

public String getVersion() 
{
    return "Sun RMI";
}

}
