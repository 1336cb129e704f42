/*
 * Declares the statistics for a single connection factory: creates, destroys, retrieves, releases,
 * failed requests, waits and wait timeouts. Unlike most sibling descriptors, this one builds the
 * instance in the field initializer. The static block then adds the seven statistics to it,
 * storing each returned int in its constant, and getDescriptor returns that same instance.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoConnectionPoolStats
//=============================================================================
public class AgoConnectionPoolStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoConnectionPoolStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoConnectionPoolStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int CONN_CREATE;
  public static final int CONN_DESTROY;
  public static final int CONN_RETRIEVE;
  public static final int CONN_RELEASE;
  public static final int CONN_ERROR;
  public static final int CONN_WAIT;
  public static final int CONN_TIMEOUT;

  /**
   * This initializer must stay above the static block. Java runs static initializers in source
   * order, and if it were moved below, g_statsDescriptor would still be null when the block calls
   * addStatistic on it.
   */
  private static final AgoConnectionPoolStats g_statsDescriptor
    = new AgoConnectionPoolStats("Connection factory", "Statistics for a connection factory");

  static
  {
    CONN_CREATE = g_statsDescriptor.addStatistic("Connection.Creates", "Connection creations");

    CONN_DESTROY = g_statsDescriptor.addStatistic("Connection.Destroys", "Connection destroys");

    // Releases are added before retrieves, although the fields are declared the other way round.
    // Each constant holds whatever addStatistic returned for its own call, so the declaration
    // order says nothing about its value.
    CONN_RELEASE = g_statsDescriptor.addStatistic("Connection.Releases", "Connection releases back to the pool");

    CONN_RETRIEVE = g_statsDescriptor.addStatistic("Connection.Retrieves", "Connection requests from the pool");

    CONN_ERROR = g_statsDescriptor.addStatistic("Connection.Fails", "Times connection request failed");

    CONN_WAIT = g_statsDescriptor.addStatistic("Connection.Waits", "Times caller had to wait for available connection");

    CONN_TIMEOUT = g_statsDescriptor.addStatistic("Connection.Timeouts", "Times caller timed out waiting for available connection");
  }
}
