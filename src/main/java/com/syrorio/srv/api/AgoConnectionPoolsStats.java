/*
 * Declares the statistics for the connection pools subsystem as a whole: total pools, active
 * pools, and counts of pools added and removed. As in the per-factory descriptor, the field
 * initializer creates the single instance. The static block then adds the four statistics and
 * stores each returned int in its constant, and getDescriptor returns that instance.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoConnectionPoolsStats
//=============================================================================
public class AgoConnectionPoolsStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoConnectionPoolsStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoConnectionPoolsStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int POOLS_TOTAL;
  public static final int POOLS_ACTIVE;
  public static final int POOLS_ADD;
  public static final int POOLS_REMOVE;

  /**
   * This must be initialized above the static block, which calls methods on it; static
   * initializers run top to bottom, so the other order would leave the field null there.
   */
  private static final AgoConnectionPoolsStats g_statsDescriptor
    = new AgoConnectionPoolsStats("Connection pools", "Statistics for connection pools subsystem");

  static
  {
    // POOLS_TOTAL passes 5 as the trailing argument and POOLS_ACTIVE passes 2, both handed to
    // addStatistic as they stand. POOLS_ADD and POOLS_REMOVE use the two-argument form.
    POOLS_TOTAL = g_statsDescriptor.addStatistic("Pools.Total", "Total number of connection pools in the server",
                                            5);

    POOLS_ACTIVE = g_statsDescriptor.addStatistic("Pools.Active", "Current number of active connection pools in the server",
                                                  2);

    POOLS_ADD = g_statsDescriptor.addStatistic("Pools.Add", "Number of connection pools added to the server");

    POOLS_REMOVE = g_statsDescriptor.addStatistic("Pools.Remove", "Number of connection pools removed from the server");
  }
}
