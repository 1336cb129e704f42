package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Descriptor for HTTP processing statistics, built once in the static block and stored only after
 * all six statistics are registered.
 */
public class AgoHttpdStats extends AgoStatisticsDescriptor
{
  private static final com.syrorio.srv.api.AgoHttpdStats g_statsDescriptor;

   /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoHttpdStats desc;
    desc = new AgoHttpdStats("Http Daemon", "Statistics related to HTTP processing");

    // Kind 4 matches the ELAPSED kind in the field docs. The total, minimum and maximum request
    // times all use it.
    REQUEST_TIME = desc.addStatistic("Request.Time",
                                     "Total elapsed time spent processing HTTP requests",
                                     4);

    // Calls without a kind argument are documented as CUMMALITIVE counters.
    REQUEST_HITS = desc.addStatistic("Request.Hits",
                                     "Total number of HTTP requests processed");


    REQUEST_BYTES = desc.addStatistic("Request.Bytes",
                                      "Total number of bytes returned in replies to HTTP requests");

    REQUEST_TIME_MIN = desc.addStatistic("Request.MinTime",
                                         "Minimum elapsed time spent processing any HTTP request",
                                         4);

    REQUEST_TIME_MAX = desc.addStatistic("Request.MaxTime",
                                         "Maximum elapsed time spent processing any HTTP request",
                                         4);

    // Kind 3 matches ABSOLUTE. This value is a point in time, not a count or a duration.
    START_TIME = desc.addStatistic("Start.Time",
                                   "Time the server was started",
                                   3);

    g_statsDescriptor = desc;
  }

// The statistics parameters.

/**
 * The Statistic ID for "Request.Time", a ELAPSED statistic.
 * <p>The statistic description is "Total elapsed time spent processing HTTP requests"
 */
  public static final int REQUEST_TIME;

/**
 * The Statistic ID for "Request.Hits", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total number of HTTP requests processed"
 */
  public static final int REQUEST_HITS;

/**
 * The Statistic ID for "Request.Bytes", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total number of bytes returned in replies to HTTP requests"
 */
  public static final int REQUEST_BYTES;

/**
 * The Statistic ID for "Request.MinTime", a ELAPSED statistic.
 * <p>The statistic description is "Minimum elapsed time spent processing any HTTP request"
 */
  public static final int REQUEST_TIME_MIN;

/**
 * The Statistic ID for "Request.MaxTime", a ELAPSED statistic.
 * <p>The statistic description is "Maximum elapsed time spent processing any HTTP request"
 */
  public static final int REQUEST_TIME_MAX;

/**
 * The Statistic ID for "Start.Time", a ABSOLUTE statistic.
 * <p>The statistic description is "Time the server was started"
 */
  public static final int START_TIME;

  private AgoHttpdStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the single instance created during class initialization.
   */
  public static AgoHttpdStats getDescriptor()
  {
    return g_statsDescriptor;
  }

}
