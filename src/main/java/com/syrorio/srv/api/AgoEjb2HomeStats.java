/*
 * Declares the statistics of one EJBHome object for the EJB objects it creates: active count,
 * creates, removes, method calls, finder calls, rejected calls and passivations. The static block
 * builds the single descriptor and adds the seven statistics, storing each returned int in its
 * constant, and getDescriptor returns the descriptor. The names match the first seven entries of
 * the container and jar descriptors, but each constant here comes from this descriptor's own
 * addStatistic call.
 */
package com.syrorio.srv.api;

import com.syrorio.rts.rtsutil.AgoStatisticsDescriptor;

//=============================================================================
// Class AgoEjb2HomeStats
//=============================================================================
public class AgoEjb2HomeStats extends AgoStatisticsDescriptor
{
  //---------------------------------------------------------------------------
  // Constructor.
  //---------------------------------------------------------------------------
  private AgoEjb2HomeStats(String szName, String szDescription)
  {
    super(szName, szDescription);
  }

  //---------------------------------------------------------------------------
  // Get descriptor object
  //---------------------------------------------------------------------------
  public static AgoEjb2HomeStats getDescriptor() { return g_statsDescriptor; }

  /* Stats definitions */
  public static final int EJBOBJ_ACTIVE;
  public static final int EJBOBJ_CREATE;
  public static final int EJBOBJ_REMOVE;
  public static final int EJBOBJ_INVOKE;
  public static final int EJBOBJ_FINDER;
  public static final int EJBOBJ_REJECT;
  public static final int EJBOBJ_PASSIVATE;

  
  private static final AgoEjb2HomeStats g_statsDescriptor;

  static
  {
    // The local collects every entry before the single assignment to the final field at the end.
    AgoEjb2HomeStats desc;
    desc = new AgoEjb2HomeStats("EJBHome Object", "Statistics related to EJBHome object");

    // Only EJBOBJ_ACTIVE passes the extra argument 2; the other six are two-argument counters.
    EJBOBJ_ACTIVE = desc.addStatistic("EjbObj.Active", "Current number of active EJBObjects created by this EJBHome object",
                                        2);
    EJBOBJ_CREATE = desc.addStatistic("EjbObj.Create", "Number of EJBObjects created by this EJBHome object");

    EJBOBJ_REMOVE = desc.addStatistic("EjbObj.Remove", "Number of EJBObjects removed by this EJBHome object");

    EJBOBJ_INVOKE = desc.addStatistic("EjbObj.Invoke", "Number of method calls on EJBs created by this EJBHome object");

    EJBOBJ_FINDER = desc.addStatistic("EjbObj.Finder", "Number of finder method calls on the Entity Beans created by this EJBHome object");

    EJBOBJ_REJECT = desc.addStatistic("EjbObj.Reject", "Number of method calls rejected on EJBs created by this EJBHome object");

    EJBOBJ_PASSIVATE = desc.addStatistic("EjbObj.Passivate", "Number passivated EJBs created by this EJBHome object");

    // Assigned only after all seven entries have been added, so getDescriptor never exposes a
    // partly filled descriptor.
    g_statsDescriptor = desc;
  }
}
