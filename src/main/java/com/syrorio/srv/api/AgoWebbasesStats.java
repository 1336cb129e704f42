package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Aggregate descriptor for the active databases of this webserver.
 */
public class AgoWebbasesStats extends AgoStatisticsDescriptor
{
  private static final com.syrorio.srv.api.AgoWebbasesStats g_statsDescriptor;

   /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoWebbasesStats desc;
    // Database.Total is registered with kind 5 (SIZE). Databases.Active uses kind 2 (CURRENT).
    desc = new AgoWebbasesStats("Databases",
                                "Aggregate statistics for active databases");
    // the webserver level
    DATABASES_TOTAL = desc.addStatistic("Database.Total",
                                        "Total number of Databases added to this webserver",
                                        5);

    DATABASES_ACTIVE = desc.addStatistic("Databases.Active",
                                         "Current number of Active Databases in this webserver",
                                         2);

    // Add and Remove are cumulative counters, documented as CUMMALITIVE.
    DATABASES_ADD = desc.addStatistic("Databases.Add",
                                      "Number of databases added to this webserver");

    DATABASES_REMOVE = desc.addStatistic("Databases.Remove",
                                         "Number of databases removed from this webserver");
    // Stored only after all four statistics are registered.
    g_statsDescriptor = desc;
  }


// The Web database statistics parameters.


/**
 * The Statistic ID for "Database.Total", a SIZE statistic.
 * <p>The statistic description is "Total number of Databases added to this webserver"
 */
  public static final int DATABASES_TOTAL;

/**
 * The Statistic ID for "Databases.Active", a CURRENT statistic.
 * <p>The statistic description is "Current number of Active Databases in this webserver"
 */
  public static final int DATABASES_ACTIVE;

/**
 * The Statistic ID for "Databases.Add", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of databases added to this webserver"
 */
  public static final int DATABASES_ADD;

/**
 * The Statistic ID for "Databases.Remove", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of databases removed from this webserver"
 */
  public static final int DATABASES_REMOVE;

  private AgoWebbasesStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the single descriptor built in the static block.
   */
  public static AgoWebbasesStats getDescriptor()
  {
    return g_statsDescriptor;
  }
}
