package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Statistic descriptor for one EJB jar. The constructor is private, so the only instance is the
 * one built in the static block below and returned by getDescriptor.
 */
public class AgoEjbJarStats extends AgoStatisticsDescriptor
{
  /**
   * Assigned exactly once, at the end of the static block, after every statistic has been
   * registered on it.
   */
  private static final com.syrorio.srv.api.AgoEjbJarStats g_statsDescriptor;

  /* static initializer for static final statistics */
  static
  {
    // The descriptor is filled through this local and stored in g_statsDescriptor only after the
    // last addStatistic call. If any call throws, class initialization fails and the class cannot
    // be used afterwards.
    com.syrorio.srv.api.AgoEjbJarStats desc;
    desc = new AgoEjbJarStats("EJB Jar", "Statistics related to an EJB Jar");

    // The IDs are blank finals declared below this block. Java allows assigning them here by
    // simple name, but each must be assigned exactly once or the class will not compile. The
    // trailing 2 matches the CURRENT kind named in the field docs, while the two-argument calls
    // are documented there as CUMMALITIVE.
    EJBOBJ_ACTIVE = desc.addStatistic("EjbObj.Active",
                                      "Current number of active EJB Objects belong to this EJB jar",
                                      2);
    EJBOBJ_CREATE = desc.addStatistic("EjbObj.Create",
                                      "Total Number of EJB Objects created by EJB home objects belong to this EJB jar");
    EJBOBJ_REMOVE = desc.addStatistic("EJBObj.Remove",
                                      "Total Number of EJB Objects removed by EJB Home objects belong to this EJB jar");

    EJBOBJ_INVOKE = desc.addStatistic("EjbObj.Invoke",
                                      "Total Number of method calls on EJBs created by the EJB Home objects belong to this EJB jar");

    EJBOBJ_FINDER = desc.addStatistic("EjbObj.Finder",
                                      "Total Number of finder method calls on the Entity Beans created by the EJB Home objects belong to this EJB jar");

    EJBOBJ_REJECT = desc.addStatistic("EjbObj.Reject",
                                      "Total Number of method calls rejected on EJBs created by the EJB Home objects belong to this EJB jar");

    TRANS_COMMIT = desc.addStatistic("Trans.Commit",
                                     "Number of Transactions committed on EJBs belong to this EJB jar"
                                    );

    TRANS_ROLLBACK = desc.addStatistic("Trans.Rollback",
                                       "Number of Transactions rolled back on EJBs in this EJB jar"
                                      );

    // Home objects follow the same pattern as EJB objects: the active count is registered as
    // CURRENT (2), and create and remove are cumulative.
    EJBHOME_ACTIVE = desc.addStatistic("EjbHome.Active",
                                       "Current number of active EJB Home objects belong to this EJB jar",
                                       2);

    EJBHOME_CREATE = desc.addStatistic("EjbHome.Create",
                                       "Number of EJB Home objects created belong to this EJB jar");

    EJBHOME_REMOVE = desc.addStatistic("EjbHome.Remove",
                                       "Number of EJB Home objects removed belong to this EJB jar");

    // MsgBase objects repeat the same active, create and remove pattern.
    EJBMSGBASE_ACTIVE = desc.addStatistic("EjbMsgBase.Active",
                                          "Current number of active EJB MsgBase objects belong to this EJB jar",
                                          2);

    EJBMSGBASE_CREATE = desc.addStatistic("EjbMsgBase.Create",
                                          "Number of EJB MsgBase objects created belong to this EJB jar");

    EJBMSGBASE_REMOVE = desc.addStatistic("EjbMsgBase.Remove",
                                          "Number of EJB MsgBase objects removed belong to this EJB jar");

    // Storing the descriptor last means the field never holds a descriptor with only part of its
    // statistics.
    g_statsDescriptor = desc;
  }

// The statistics parameters.

/**
 * The Statistic ID for "EjbObj.Active", a CURRENT statistic.
 * <p>The statistic description is "Current number of active EJB Objects belong to this EJB jar"
 */
  public static final int EJBOBJ_ACTIVE;

/**
 * The Statistic ID for "EjbObj.Create", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total Number of EJB Objects created by EJB home objects belong to this EJB jar"
 */
  public static final int EJBOBJ_CREATE;

/**
 * The Statistic ID for "EJBObj.Remove", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total Number of EJB Objects removed by EJB Home objects belong to this EJB jar"
 */
  public static final int EJBOBJ_REMOVE;

/**
 * The Statistic ID for "EjbObj.Invoke", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total Number of method calls on EJBs created by the EJB Home objects belong to this EJB jar"
 */
  public static final int EJBOBJ_INVOKE;

/**
 * The Statistic ID for "EjbObj.Finder", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total Number of finder method calls on the Entity Beans created by the EJB Home objects belong to this EJB jar"
 */
  public static final int EJBOBJ_FINDER;

/**
 * The Statistic ID for "EjbObj.Reject", a CUMMALITIVE statistic.
 * <p>The statistic description is "Total Number of method calls rejected on EJBs created by the EJB Home objects belong to this EJB jar"
 */
  public static final int EJBOBJ_REJECT;

/**
 * The Statistic ID for "Trans.Commit", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Transactions committed on EJBs belong to this EJB jar"
 */
  public static final int TRANS_COMMIT;

/**
 * The Statistic ID for "Trans.Rollback", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Transactions rolled back on EJBs in this EJB jar"
 */
  public static final int TRANS_ROLLBACK;

/**
 * The Statistic ID for "EjbHome.Active", a CURRENT statistic.
 * <p>The statistic description is "Current number of active EJB Home objects belong to this EJB jar"
 */
  public static final int EJBHOME_ACTIVE;

/**
 * The Statistic ID for "EjbHome.Create", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of EJB Home objects created belong to this EJB jar"
 */
  public static final int EJBHOME_CREATE;

/**
 * The Statistic ID for "EjbHome.Remove", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of EJB Home objects removed belong to this EJB jar"
 */
  public static final int EJBHOME_REMOVE;

/**
 * The Statistic ID for "EjbMsgBase.Active", a CURRENT statistic.
 * <p>The statistic description is "Current number of active EJB MsgBase objects belong to this EJB jar"
 */
  public static final int EJBMSGBASE_ACTIVE;

/**
 * The Statistic ID for "EjbMsgBase.Create", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of EJB MsgBase objects created belong to this EJB jar"
 */
  public static final int EJBMSGBASE_CREATE;

/**
 * The Statistic ID for "EjbMsgBase.Remove", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of EJB MsgBase objects removed belong to this EJB jar"
 */
  public static final int EJBMSGBASE_REMOVE;

  /**
   * Private, so no second descriptor of this type can be created outside this class.
   */
  private AgoEjbJarStats(String name, String desc)
  {
    super(name, desc);
  }

  /**
   * Returns the shared descriptor. The first call runs the static block, including every
   * addStatistic call, and after that the result is never null.
   */
  public static AgoEjbJarStats getDescriptor()
  {
    return g_statsDescriptor;
  }

}
