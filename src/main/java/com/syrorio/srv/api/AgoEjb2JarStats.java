/*
 * Declares fifteen EJB jar statistics covering EJB objects, transactions, EJB Home objects and EJB
 * MsgBase objects that belong to one jar. It adds the same kinds of entries in the same call order
 * as AgoEjb2ContainerStats, with descriptions that refer to the jar. The static block builds the
 * single instance, adds each statistic and keeps the returned int in its constant. It then
 * publishes the instance through getDescriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoEjb2JarStats
//=============================================================================
public class AgoEjb2JarStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoEjb2JarStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoEjb2JarStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int EJBOBJ_ACTIVE;
  public static final int EJBOBJ_CREATE;
  public static final int EJBOBJ_REMOVE;
  public static final int EJBOBJ_INVOKE;
  public static final int EJBOBJ_FINDER;
  public static final int EJBOBJ_REJECT;
  public static final int EJBOBJ_PASSIVATE;
  public static final int TRANS_COMMIT;
  public static final int TRANS_ROLLBACK;
  public static final int EJBHOME_ACTIVE;
  public static final int EJBHOME_CREATE;
  public static final int EJBHOME_REMOVE;
  public static final int EJBMSGBASE_ACTIVE;
  public static final int EJBMSGBASE_CREATE;
  public static final int EJBMSGBASE_REMOVE;
  
  private static final AgoEjb2JarStats g_statsDescriptor;

  static
  {
    // Filled as a local first because the final field may be assigned only once, after every
    // statistic is in place.
    AgoEjb2JarStats desc;

    desc = new AgoEjb2JarStats("EJB Jar", "Statistics related to an EJB Jar");

    // The three Active entries pass the extra argument 2 to addStatistic. The twelve other
    // statistics in this block use the two-argument form.
    EJBOBJ_ACTIVE = desc.addStatistic("EjbObj.Active", "Current number of active EJB Objects belonging to this EJB jar",
                                        2);
    EJBOBJ_CREATE = desc.addStatistic("EjbObj.Create", "Total Number of EJB Objects created by EJB home objects belonging to this EJB jar");

    EJBOBJ_REMOVE = desc.addStatistic("EJBObj.Remove", "Total Number of EJB Objects removed by EJB Home objects belonging to this EJB jar");

    EJBOBJ_INVOKE = desc.addStatistic("EjbObj.Invoke", "Total Number of method calls on EJBs created by the EJB Home objects belonging to this EJB jar");

    EJBOBJ_FINDER = desc.addStatistic("EjbObj.Finder", "Total Number of finder method calls on the Entity Beans created by the EJB Home objects belonging to this EJB jar");

    EJBOBJ_REJECT = desc.addStatistic("EjbObj.Reject", "Total Number of method calls rejected on EJBs created by the EJB Home objects belonging to this EJB jar");

    // The jar counts passivations, as AgoEjb2ContainerStats does; AgoEjbContainerStats has no such
    // entry.
    EJBOBJ_PASSIVATE = desc.addStatistic("EjbObj.Passivate", "Number of passivated SessionBeans belonging to this EJB jar");

    TRANS_COMMIT = desc.addStatistic("Trans.Commit", "Number of Transactions committed on EJBs belonging to this EJB jar");

    TRANS_ROLLBACK = desc.addStatistic("Trans.Rollback", "Number of Transactions rolled back on EJBs in this EJB jar");

    EJBHOME_ACTIVE = desc.addStatistic("EjbHome.Active", "Current number of active EJB Home objects belonging to this EJB jar",
                                       2);
    EJBHOME_CREATE = desc.addStatistic("EjbHome.Create", "Number of EJB Home objects created belonging to this EJB jar");

    EJBHOME_REMOVE = desc.addStatistic("EjbHome.Remove", "Number of EJB Home objects removed belonging to this EJB jar");

    EJBMSGBASE_ACTIVE = desc.addStatistic("EjbMsgBase.Active", "Current number of active EJB MsgBase objects belonging to this EJB jar",
                                        2);
    EJBMSGBASE_CREATE = desc.addStatistic("EjbMsgBase.Create", "Number of EJB MsgBase objects created belonging to this EJB jar");

    EJBMSGBASE_REMOVE = desc.addStatistic("EjbMsgBase.Remove", "Number of EJB MsgBase objects removed belonging to this EJB jar");

    // Published only after all fifteen statistics have been added.
    g_statsDescriptor = desc;
  }
}
