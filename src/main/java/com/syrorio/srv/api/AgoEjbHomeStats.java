/*
 * Declares the statistics of one EJB Home object for the EJB objects it creates: active count,
 * creates, removes, method calls, finder calls and rejected calls, six entries with no passivation
 * counter. The static block builds the single descriptor, adds each statistic and stores the
 * returned int in its constant. It then publishes the descriptor through getDescriptor.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoEjbHomeStats
//=============================================================================
public class AgoEjbHomeStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoEjbHomeStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoEjbHomeStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int EJBOBJ_ACTIVE;
  public static final int EJBOBJ_CREATE;
  public static final int EJBOBJ_REMOVE;
  public static final int EJBOBJ_INVOKE;
  public static final int EJBOBJ_REJECT;
  public static final int EJBOBJ_FINDER;

  private static final AgoEjbHomeStats g_statsDescriptor;

  static
  {
    AgoEjbHomeStats desc;
    desc = new AgoEjbHomeStats("EJB Home Object", "Statistics related to EJB Home object");

    // Only EJBOBJ_ACTIVE passes the extra argument 2; the other five use the two-argument form.
    EJBOBJ_ACTIVE = desc.addStatistic("EjbObj.Active", "Current number of active EJB Objects created by this EJB Home object",
                                        2);
    EJBOBJ_CREATE = desc.addStatistic("EjbObj.Create", "Number of EJB Objects created by this EJB Home object");

    EJBOBJ_REMOVE = desc.addStatistic("EjbObj.Remove", "Number of EJB Objects removed by this EJB Home object");

    EJBOBJ_INVOKE = desc.addStatistic("EjbObj.Invoke", "Number of method calls on EJBs created by this EJB Home object");

    // Finder is added before reject, although the fields declare reject first. Each constant is
    // set from its own addStatistic call, so the field order decides no value.
    EJBOBJ_FINDER = desc.addStatistic("EjbObj.Finder", "Number of finder method calls on the Entity Beans created by this EJB Home object");

    EJBOBJ_REJECT = desc.addStatistic("EjbObj.Reject", "Number of method calls rejected on EJBs created by this EJB Home object");

    // Assigned after all six entries have been added, so the descriptor is complete before anyone
    // can reach it.
    g_statsDescriptor = desc;
  }
}
