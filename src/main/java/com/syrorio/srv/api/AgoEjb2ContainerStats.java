/*
 * Declares fifteen EJB container statistics covering EJB objects, transactions, EJB Home objects
 * and EJB MsgBase objects. The static block creates the single instance and adds each statistic in
 * turn, keeping the returned int in the matching constant. getDescriptor returns the finished
 * object. It uses the same descriptor name and description as AgoEjbContainerStats, but also has
 * EJBOBJ_PASSIVATE, added between the reject and commit entries.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoEjb2ContainerStats
//=============================================================================
public class AgoEjb2ContainerStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoEjb2ContainerStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoEjb2ContainerStats getDescriptor() { return g_statsDescriptor; }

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

  private static final AgoEjb2ContainerStats g_statsDescriptor;

  static
  {
    // A local is used so that the final field's single assignment can come after every
    // addStatistic call.
    AgoEjb2ContainerStats desc;

    desc = new AgoEjb2ContainerStats("EJB Container", "Statistics related to an EJB Container");

    // The three Active entries, for EJB objects, homes and MsgBase objects, pass the extra
    // argument 2 to addStatistic. Every create, remove, invoke, finder, reject, passivate and
    // transaction counter uses the two-argument form.
    EJBOBJ_ACTIVE = desc.addStatistic("EjbObj.Active", "Current number of active EJB Objects in this container",
                                        2);
    EJBOBJ_CREATE = desc.addStatistic("EjbObj.Create", "Number of EJB Objects created by EJB home objects in this EJB container");

    EJBOBJ_REMOVE = desc.addStatistic("EjbObj.Remove", "Number of EJB Objects removed by EJB Home objects in this EJB container");

    EJBOBJ_INVOKE = desc.addStatistic("EjbObj.Invoke", "Number of method calls on EJBs created by the EJB Home objects in this EJB container");

    EJBOBJ_FINDER = desc.addStatistic("EjbObj.Finder", "Number of finder method calls on the Entity Beans created by the EJB Home objects in EJB this container");

    EJBOBJ_REJECT = desc.addStatistic("EjbObj.Reject", "Number of method calls rejected on EJBs created by the EJB Home objects in this EJB container");
    
    // This is the one entry this container set has that AgoEjbContainerStats lacks. Like every
    // constant here, it is a blank final that Java requires this block to assign exactly once, so
    // removing the call also means removing the field.
    EJBOBJ_PASSIVATE = desc.addStatistic("EjbObj.Passivate", "Number of passivated SessionBeans in this EJB container");

    TRANS_COMMIT = desc.addStatistic("Trans.Commit", "Number of Transactions committed on EJBs in this EJB container");

    TRANS_ROLLBACK = desc.addStatistic("Trans.Rollback", "Number of Transactions rolled back on EJBs in this EJB container");

    EJBHOME_ACTIVE = desc.addStatistic("EjbHome.Active", "Current Number of active EJB Home objects in this EJB container",
                                       2);
    EJBHOME_CREATE = desc.addStatistic("EjbHome.Create", "Number of EJB Home objects created in this EJB container");

    EJBHOME_REMOVE = desc.addStatistic("EjbHome.Remove", "Number of EJB Home objects removed in this EJB container");

    EJBMSGBASE_ACTIVE = desc.addStatistic("EjbMsgBase.Active", "Current Number of active EJB MsgBase objects in this EJB container",
                                        2);
    EJBMSGBASE_CREATE = desc.addStatistic("EjbMsgBase.Create", "Number of EJB MsgBase objects created in this EJB container");

    EJBMSGBASE_REMOVE = desc.addStatistic("EjbMsgBase.Remove", "Number of EJB MsgBase objects removed in this EJB container");

    // Published only after all fifteen statistics have been added.
    g_statsDescriptor = desc;
  }
}
