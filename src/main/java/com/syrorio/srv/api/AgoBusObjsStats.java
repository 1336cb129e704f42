/*
 * Defines the business object statistics as one shared descriptor: the active class count, class
 * add and remove counts, and event counts for each trigger source. The static initializer makes
 * the single instance through the private constructor. It then calls addStatistic once per entry
 * and keeps each returned int in the matching constant, and only then publishes the instance
 * through getDescriptor. Other code pairs getDescriptor with these constants to name individual
 * entries.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoBusObjsStats
//=============================================================================
public class AgoBusObjsStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoBusObjsStats(String szName, String szDescription)
  {
    // The constructor is private and the static block below calls it once, so getDescriptor always
    // returns that one object.
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoBusObjsStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int BUSCLASS_ACTIVE;
  public static final int BUSCLASS_ADD;
  public static final int BUSCLASS_REMOVE;
  /**
   * There is one constant per trigger source, each set from the addStatistic call for the matching
   * Trigger.*.Events name. A new source needs a new field here and a new call in the static block,
   * because Java requires every blank final to be assigned exactly once there.
   */
  public static final int TRIGGER_INVOKED_EVENTS;   
  public static final int TRIGGER_SERVER_EVENTS;    
  public static final int TRIGGER_CLUSTER_EVENTS;   
  public static final int TRIGGER_SCHEDULE_EVENTS;  
  public static final int TRIGGER_DATASRC_EVENTS;   
  public static final int TRIGGER_TABLE_EVENTS;     
  public static final int TRIGGER_SERVLET_EVENTS;   
  public static final int TRIGGER_MAIL_EVENTS;      
  
  
  /**
   * This is assigned at the end of the static block, after all eleven statistics have been added,
   * so any caller of getDescriptor gets a descriptor that already holds every entry.
   */
  private static final AgoBusObjsStats g_statsDescriptor;

  static
  {
    AgoBusObjsStats desc;

    // A local is filled first because the final field can be assigned only once; the field takes
    // the finished object on the block's last line.
    desc = new AgoBusObjsStats("Business Objects", "Statistics related to Business Objects");

    // In this file only this entry passes the extra trailing argument 2 to addStatistic; the add,
    // remove and trigger counters use the two-argument form. Each constant keeps whatever
    // addStatistic returned for its entry, so code should pass the constant and not a literal
    // number.
    BUSCLASS_ACTIVE = desc.addStatistic("BusClass.Active", "Current number of active business object classes", 
                                       2);
    BUSCLASS_ADD    = desc.addStatistic("BusClass.Add", "Number of business object classes added");

    BUSCLASS_REMOVE = desc.addStatistic("BusClass.Remove", "Number of business object classes removed");

    TRIGGER_INVOKED_EVENTS = desc.addStatistic("Trigger.Invoked.Events", "Number of Invoked-Triggered events are invoked on the business objects");

    TRIGGER_SERVER_EVENTS = desc.addStatistic("Trigger.Server.Events", "Number of Server-Triggered events are invoked on the business objects");

    TRIGGER_CLUSTER_EVENTS = desc.addStatistic("Trigger.Cluster.Events", "Number of Cluster-Triggered events are invoked on the business objects");

    TRIGGER_SCHEDULE_EVENTS = desc.addStatistic("Trigger.Schedule.Events", "Number of Shedule-Triggered events are invoked on the business objects");

    TRIGGER_DATASRC_EVENTS = desc.addStatistic("Trigger.DataSrc.Events", "Number of Data-Source-Triggered events are invoked on the business objects");

    TRIGGER_TABLE_EVENTS = desc.addStatistic("Trigger.Table.Events", "Number of Table-Triggered events are invoked on the business objects");

    TRIGGER_SERVLET_EVENTS = desc.addStatistic("Trigger.Servlet.Events", "Number of Servlet-Triggered events are invoked on the business objects");

    TRIGGER_MAIL_EVENTS = desc.addStatistic("Trigger.Mail.Events", "Number of Mail-Triggered events are invoked on the business objects");

    g_statsDescriptor = desc;
  }
}
