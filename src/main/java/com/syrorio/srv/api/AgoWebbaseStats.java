package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Unlike the other descriptors, this one is filled through field initializers and one static
 * block. Java runs these in textual order, so their position sets the order of the addStatistic
 * calls.
 */
public class AgoWebbaseStats extends AgoStatisticsDescriptor
{
  /**
   * Must stay above every field that calls addStatistic on it, because reading it by simple name
   * before its declaration does not compile. It is not final, but nothing in this class reassigns
   * it.
   */
  private static com.syrorio.srv.api.AgoWebbaseStats g_statsDescriptor = new AgoWebbaseStats("Database", "Statistics for one database");

/**
 * The Statistic ID for "Connection.Creates", a CUMMALITIVE statistic.
 * <p>The statistic description is "Connection creations"
 */
  public static final int CONN_CREATE = g_statsDescriptor.addStatistic("Connection.Creates", "Connection creations");

/**
 * The Statistic ID for "Connection.Destroys", a CUMMALITIVE statistic.
 * <p>The statistic description is "Connection destroys"
 */
  public static final int CONN_DESTROY = g_statsDescriptor.addStatistic("Connection.Destroys","Connection destroys");

/**
 * The Statistic ID for "Connection.Retrieves", a CUMMALITIVE statistic.
 * <p>The statistic description is "Connection requests from the pool"
 */
  public static final int CONN_RETRIEVE;

/**
 * The Statistic ID for "Connection.Releases", a CUMMALITIVE statistic.
 * <p>The statistic description is "Connection releases back to the pool"
 */
  public static final int CONN_RELEASE = g_statsDescriptor.addStatistic("Connection.Releases", "Connection releases back to the pool");

  // "Connection.Retrieves" is registered after "Connection.Releases"
  static
  {
    // Because this block runs between the initializers of CONN_RELEASE and CONN_ERROR,
    // Connection.Retrieves is also registered before Connection.Fails, even though CONN_RETRIEVE
    // is declared earlier. As a blank final, it must be assigned here exactly once.
    CONN_RETRIEVE = g_statsDescriptor.addStatistic("Connection.Retrieves", "Connection requests from the pool");
  }

/**
 * The Statistic ID for "Connection.Fails", a CUMMALITIVE statistic.
 * <p>The statistic description is "Times connection request failed"
 */
  public static final int CONN_ERROR = g_statsDescriptor.addStatistic("Connection.Fails", "Times connection request failed");

/**
 * The Statistic ID for "Connection.Waits", a CUMMALITIVE statistic.
 * <p>The statistic description is "Times caller had to wait for available connection"
 */
  public static final int CONN_WAIT = g_statsDescriptor.addStatistic("Connection.Waits", "Times caller had to wait for available connection");

/**
 * The Statistic ID for "Connection.Timeouts", a CUMMALITIVE statistic.
 * <p>The statistic description is "Times caller timed out waiting for available connection"
 */
  public static final int CONN_TIMEOUT = g_statsDescriptor.addStatistic("Connection.Timeouts", "Times caller timed out waiting for available connection");

/**
 * The Statistic ID for "Resource.Creates", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of new resources created in this database"
 */
  public static final int RES_CREATE = g_statsDescriptor.addStatistic("Resource.Creates", "Number of new resources created in this database");

/**
 * The Statistic ID for "Resource.Deletes", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of resources deleted in this database"
 */
  public static final int RES_DELETE = g_statsDescriptor.addStatistic("Resource.Deletes", "Number of resources deleted in this database");

/**
 * The Statistic ID for "Table.Creates", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of new tables created in this database"
 */
  public static final int TABLE_CREATE = g_statsDescriptor.addStatistic("Table.Creates", "Number of new tables created in this database");

/**
 * The Statistic ID for "Table.Deletes", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of tables deleted in this database"
 */
  public static final int TABLE_DELETE = g_statsDescriptor.addStatistic("Table.Deletes", "Number of tables deleted in this database");

/**
 * The Statistic ID for "Table.Alters", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of tables altered in this database"
 */
  public static final int TABLE_ALTER = g_statsDescriptor.addStatistic("Table.Alters", "Number of tables altered in this database");

  /**
   * Private, so the field initializer above creates the only instance.
   */
  private AgoWebbaseStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the descriptor created when the class is initialized. By then all eleven statistics
   * have been registered.
   */
  public static AgoWebbaseStats getDescriptor()
  {
    return g_statsDescriptor;
  }

}
