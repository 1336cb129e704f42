package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Descriptor for the statistics of a single client thread.
 */
public class AgoThreadStats extends AgoStatisticsDescriptor
{
  private static final com.syrorio.srv.api.AgoThreadStats g_statsDescriptor;

  /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoThreadStats desc;
    desc = new AgoThreadStats("Thread",
                              "statistics for a SilverStream client thread");

    // Registered as CURRENT (2), so it holds the thread's present state and not a running count.
    THREAD_STATE = desc.addStatistic("Thread.State",
                                     "Thread current state",
                                     2);

    // Kind 3 matches ABSOLUTE. The creation time and busy start time are points in time.
    CREATE_TIME = desc.addStatistic("Thread.Create.Time",
                                    "Time the thread was created",
                                    3);

    BUSY_START_TIME = desc.addStatistic("Busy.Start.Time",
                                        "Start Time for thread's most state transition to busy",
                                        3);

    // Kind 4 matches ELAPSED: total busy time accumulated across busy periods.
    BUSY_CUM_TIME = desc.addStatistic("Busy.Accumulate.Time",
                                      "Accumulate Time for thread busy stat",
                                      4);

    // Stored after all four statistics are registered.
    g_statsDescriptor = desc;
  }

/**
 * The Statistic ID for "Thread.State", a CURRENT statistic.
 * <p>The statistic description is "Thread current state"
 */
  public static final int THREAD_STATE;

/**
 * The Statistic ID for "Thread.Create.Time", a ABSOLUTE statistic.
 * <p>The statistic description is "Time the thread was created"
 */
  public static final int CREATE_TIME;

/**
 * The Statistic ID for "Busy.Start.Time", a ABSOLUTE statistic.
 * <p>The statistic description is "Start Time for thread's most state transition to busy"
 */
  public static final int BUSY_START_TIME;

/**
 * The Statistic ID for "Busy.Accumulate.Time", a ELAPSED statistic.
 * <p>The statistic description is "Accumulate Time for thread busy stat"
 */
  public static final int BUSY_CUM_TIME;


  private AgoThreadStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the shared descriptor built in the static block.
   */
  public static AgoThreadStats getDescriptor()
  {
    return g_statsDescriptor;
  }
}
