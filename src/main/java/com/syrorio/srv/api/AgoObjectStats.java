package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

/**
 * Descriptor for statistics kept per business object class. Its IDs are blank finals, each
 * assigned exactly once in the static block.
 */
public class AgoObjectStats extends AgoStatisticsDescriptor
{
  private static final com.syrorio.srv.api.AgoObjectStats g_statsDescriptor;

  /* static initializer for static final statistics */
  static
  {
    com.syrorio.srv.api.AgoObjectStats desc;
    // Only BusObj.Active carries kind 2 (CURRENT). Every other statistic here uses the
    // two-argument form, documented as CUMMALITIVE.
    desc = new AgoObjectStats("Business Object Class",
                              "Statistics related to business objects from the same class");
    // lifecycles
    BUSOBJ_ACTIVE = desc.addStatistic("BusObj.Active",
                                      "Current number of active business objects of this class",
                                      2);
    BUSOBJ_ADD = desc.addStatistic("BusObj.Add",
                                   "Number of business objects of this class added");
    BUSOBJ_REMOVE = desc.addStatistic("BusObj.Remove",
                                      "Number of business objects of this class removed");
    // trigger from various source
    TRIGGER_INVOKED_EVENTS = desc.addStatistic("Trigger.Invoked.Events",
                                               "Number of Invoked-Triggered events are invoked on the business objects of this class");
    // Each trigger source has its own counter. A new source needs its own addStatistic call here
    // and its own blank final ID below, or the class will not compile.
    TRIGGER_SERVER_EVENTS = desc.addStatistic("Trigger.Server.Events",
                                              "Number of Server-Triggered events are invoked on the business objects of this class");
    TRIGGER_CLUSTER_EVENTS = desc.addStatistic("Trigger.Cluster.Events",
                                               "Number of Cluster-Triggered events are invoked on the business objects of this class");
    TRIGGER_SCHEDULE_EVENTS = desc.addStatistic("Trigger.Schedule.Events",
                                                "Number of Shedule-Triggered events are invoked on the business objects of this class");
    TRIGGER_DATASRC_EVENTS = desc.addStatistic("Trigger.DataSrc.Events",
                                               "Number of Data-Source-Triggered events are invoked on the business objects of this class");
    TRIGGER_TABLE_EVENTS = desc.addStatistic("Trigger.Table.Events",
                                             "Number of Table-Triggered events are invoked on the business objects of this class");
    TRIGGER_SERVLET_EVENTS = desc.addStatistic("Trigger.Servlet.Events",
                                               "Number of Servlet-Triggered events are invoked on the business objects of this class");
    TRIGGER_MAIL_EVENTS = desc.addStatistic("Trigger.Mail.Events",
                                            "Number of Mail-Triggered events are invoked on the business objects of this class");
    // Stored only after every lifecycle and trigger statistic has been registered.
    g_statsDescriptor = desc;
  }

// statistic IDs
/**
 * The Statistic ID for "BusObj.Active", a CURRENT statistic.
 * <p>The statistic description is "Current number of active business objects of this class"
 */
  public static final int BUSOBJ_ACTIVE;

/**
 * The Statistic ID for "BusObj.Add", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of business objects of this class added"
 */
  public static final int BUSOBJ_ADD;

/**
 * The Statistic ID for "BusObj.Remove", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of business objects of this class removed"
 */
  public static final int BUSOBJ_REMOVE;

/**
 * The Statistic ID for "Trigger.Invoked.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Invoked-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_INVOKED_EVENTS;

/**
 * The Statistic ID for "Trigger.Server.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Server-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_SERVER_EVENTS;

/**
 * The Statistic ID for "Trigger.Cluster.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Cluster-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_CLUSTER_EVENTS;

/**
 * The Statistic ID for "Trigger.Schedule.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Shedule-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_SCHEDULE_EVENTS;

/**
 * The Statistic ID for "Trigger.DataSrc.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Data-Source-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_DATASRC_EVENTS;

/**
 * The Statistic ID for "Trigger.Table.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Table-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_TABLE_EVENTS;

/**
 * The Statistic ID for "Trigger.Servlet.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Servlet-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_SERVLET_EVENTS;

/**
 * The Statistic ID for "Trigger.Mail.Events", a CUMMALITIVE statistic.
 * <p>The statistic description is "Number of Mail-Triggered events are invoked on the business objects of this class"
 */
  public static final int TRIGGER_MAIL_EVENTS;

  /**
   * Private, so the static block is the only place an instance is made.
   */
  private AgoObjectStats(String name, String desc)
  {
    super(name, desc);
  }

/**
 * Return the static statistic descriptor.
 * @return the descriptor instance.
 */
  public static AgoObjectStats getDescriptor()
  {
    // Never creates a new descriptor. Every caller shares the same instance.
    return g_statsDescriptor;
  }

}
