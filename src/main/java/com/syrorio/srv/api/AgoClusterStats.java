/*
 * Declares the two server cluster statistics, total configured servers and currently active
 * servers, in one descriptor. The static block builds it once, stores each int that addStatistic
 * returns in its constant, and then hands the descriptor to getDescriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoClusterStats
//=============================================================================
public class AgoClusterStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoClusterStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoClusterStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int SERVERS_TOTAL;
  public static final int SERVERS_ACTIVE;
  
  private static final AgoClusterStats g_statsDescriptor;

  static
  {
    AgoClusterStats desc;

    desc = new AgoClusterStats("Server Cluster", "Statistics related to a server cluster");

    // Both entries in this file pass the extra trailing argument 2 to addStatistic.
    SERVERS_TOTAL = desc.addStatistic("Servers.Total", "Total Number of servers configured with this cluster", 
                                           2);
    SERVERS_ACTIVE = desc.addStatistic("Servers.Active", "Current number of active servers", 
                                       2);
    
    
    // The descriptor is published only after both statistics are added, so getDescriptor never
    // returns it half filled.
    g_statsDescriptor = desc;
  }
}
