package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Aggregate descriptor for client threads, built once during class initialization.
 */
public class AgoThreadsStats extends AgoStatisticsDescriptor
{
  private static final com.syrorio.srv.api.AgoThreadsStats g_statsDescriptor;

   /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoThreadsStats desc;
    desc = new AgoThreadsStats("Threads",
                               "Aggregate statistics for http server client threads");
    // Kind 5 matches SIZE for the total thread count. Idle and free are registered as CURRENT (2).
    THREAD_TOTAL = desc.addStatistic("Thread.Total",
                                     "Total number of active client threads",
                                     5);

    THREAD_IDLE = desc.addStatistic("Thread.Idle",
                                    "Current number of client threads that are idle",
                                    2);

    THREAD_FREE = desc.addStatistic("Thread.Free",
                                    "Current number of client threads that are free",
                                    2);
    // Stored only after all three statistics are registered.
    g_statsDescriptor = desc;
  }

// The statistics parameters.

/**
 * The Statistic ID for "Thread.Total", a SIZE statistic.
 * <p>The statistic description is "Total number of active client threads"
 */
  public static final int THREAD_TOTAL;

/**
 * The Statistic ID for "Thread.Idle", a CURRENT statistic.
 * <p>The statistic description is "Current number of client threads that are idle"
 */
  public static final int THREAD_IDLE;

/**
 * The Statistic ID for "Thread.Free", a CURRENT statistic.
 * <p>The statistic description is "Current number of client threads that are free"
 */
  public static final int THREAD_FREE;

  private AgoThreadsStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the single instance. The first call runs the static block.
   */
  public static AgoThreadsStats getDescriptor()
  {
    return g_statsDescriptor;
  }
}
