/*
 * Reports fixed identifying values for the IIOP-based ORB platform: protocol, stub archive name
 * and version label.
 */
package com.syrorio.orb.sun.sun;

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
    // Matches the iiop scheme used for naming-service URLs on this platform.
    return "iiop";
}

public String getStubClassFileName()
{
    return "SilverServerSun_Orb.zip";
}

public String getVersion() 
{
    return "Sun Orb 1.2 (beta q1 1999)";
}

}
