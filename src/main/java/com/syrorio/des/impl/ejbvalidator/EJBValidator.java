package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc;
import com.syrorio.des.impl.ejbintrospect.EJBBean;
import com.syrorio.des.impl.ejbintrospect.EJBBeans;
import com.syrorio.des.impl.ejbintrospect.EJBDeploymentDesc;
import com.syrorio.des.impl.ejbintrospect.EJBHomeInterface;
import com.syrorio.des.impl.ejbintrospect.EJBImplObject;
import com.syrorio.des.impl.ejbintrospect.EJBJarDesc;
import com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface;
import com.syrorio.des.impl.ejbintrospect.Jar;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.ErrorDesc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is the entry point to the EJB validator.
 * @see PvErrorMgr
 */
public class
EJBValidator
{

  /* Use the current PvErrorMgr's default. */
  public static final int ERROR_MAX_USE_DEFAULT = -1;
  /* Unlimited errors allowed. */
  public static final int ERROR_MAX_UNLIMITED   = -2;

  /**
   * Reused one-element array passed as the offender argument to every err() call.
   */
  private static String [] m_offender;

  /**
   * Replaced by every public validate() call, so getNumErrors() reflects the most recent
   * validation and concurrent validations overwrite each other's manager.
   */
  private static PvErrorMgr m_errMgr;

/**
 * Get the default max for the given error type.
 * @param errType The type of error (ERROR_TYPE_XXX).
 * @return The default maximum for each type.
 */
public static int
getDefaultMax(int errType)
{
  return PvErrorMgr.getDefaultMax(errType);
}
  

/**
 * Get the total errors for the specified err types.
 * @param errTypes Error types.
 * @return Total errors for the specified types.
 */
public static int
getNumErrors(int errTypes)
{
  // Returns 0 until some validate() call has set a manager.
  return (m_errMgr == null) ? 0 : m_errMgr.getNumErrors(errTypes);
}
  

public static void
main(String [] args)
{
  AGC.initFromApplication(null, null, args );
  AgoCmdLine cmd = AgoCmdLine.getCmdLine(args, "", "");
  String jarName = cmd.getArgString(0);
  if (StringMisc.isEmpty(jarName))
    System.out.println("JAR file name must be specified.");
  else
    test(jarName);
}



private static void
test(String jarName)
{
  int i;
  Vector status = new Vector();
  
  ErrorDesc ed = null;
  try
  {
    System.out.println("JAR: "+jarName);
    Jar jar = Jar.fromFile(jarName, null, null, status);
    // Any status entry from loading the JAR stops the test before any bean is validated.
    if (!status.isEmpty())
    {
      System.out.println("Errors while initializing Jar:");
      for (i=0; i<status.size(); i++)
      {
      	ed = (ErrorDesc)status.elementAt(i);
      	System.out.println(ed.getSummaryString());
      }
      return;
    }

    EJBDeploymentDesc dd = jar.getDeploymentDesc();
    if (dd==null)
    {
      System.out.println("No deployment descriptor.");
      return;
    }
    EJBJarDesc jd = dd.getJarDesc();
    if (jd==null)
    {
      System.out.println("No JAR descriptor in deployment descriptor.");
      return;
    }

    EJBBeans eb = jd.getEJBBeans();
    Enumeration beans = eb.getEJBBeans();
    while (beans.hasMoreElements())
    {
      System.out.println();
      EJBBean bean = (EJBBean)beans.nextElement();
      System.out.println("Bean: "+bean.getName());
      // Unlimited caps let the test print every problem instead of stopping when a limit throws.
      Enumeration errors = validate(jar, bean,
                                    ERROR_MAX_UNLIMITED, ERROR_MAX_UNLIMITED, ERROR_MAX_UNLIMITED, ERROR_MAX_UNLIMITED);
      while (errors.hasMoreElements())
      {
	    ed = (ErrorDesc)errors.nextElement();
	    System.out.println(ed.getSummaryString());
      }
      System.out.println();
    }
  }
  catch (Exception e)
  {
    e.printStackTrace();
  }
}



private static Enumeration
validate(Jar jar, EJBBean bean)
{
  AgoRsrcMgr ic = Resources.getIC();

  // Offender array is recreated per bean and must exist before the first err() call.
  m_offender = new String[1];

  //
  //  Expect jarDesc and assemblyDesc to be null if
  //  either doesn't exist.
  //

  EJBJarDesc jarDesc = null;
  EJBDeploymentDesc dd = jar.getDeploymentDesc();
  if (dd!=null)
    jarDesc = dd.getJarDesc();
  EJBAssemblyDesc assemblyDesc = (jarDesc==null) ? null : jarDesc.getAssemblyDesc();

  //
  //  Check for various existence.
  //

  EJBRemoteInterface remoteInterface = bean.getRemoteInterface();
  EJBHomeInterface homeInterface = bean.getHomeInterface();
  EJBImplObject implementation = bean.getImplObject();

  int stage = jar.getStage();

  try
  {
    // Missing parts are reported, but validation continues; the matching sub-validators below are
    // skipped for absent parts.
    if (remoteInterface==null)
    {
      m_offender[0] = ic.getString(47);
      m_errMgr.err(8, 4, null, m_offender);
    }

    if (homeInterface==null)
    {
      m_offender[0] = ic.getString(48);
      m_errMgr.err(8, 5, null, m_offender);
    }

    if (implementation==null)
    {
      m_offender[0] = ic.getString(49);
      m_errMgr.err(8, 6, null, m_offender);
    }

    // assemblyDesc is null when the deployment descriptor, the JAR descriptor or the assembly
    // descriptor itself is absent.
    if (assemblyDesc==null)
    {
      /* Issue another error if bean has no assembly descriptor. */
      m_offender[0] = ic.getString(50); //Assembly descriptor
      m_errMgr.err(1, 9, null, m_offender);
    }

    int type = bean.getType();
    if ( type == 0 ) // session bean
    {
      validateSession(jar, bean, assemblyDesc, remoteInterface, homeInterface, implementation, stage, ic);
    }
    else if ( type == 1 ) // entity bean
    {
      validateEntity(jar, bean, assemblyDesc, remoteInterface, homeInterface, implementation, stage, ic);
    }
    else
    {
      m_offender[0] = ic.getString(50); //Assembly descriptor
      m_errMgr.err(8, 43, PvHelper.parIDtoArray(ic, 188, 0, 0), m_offender); // The bean has an invalid type attribute value: %0
    }
  }
  catch ( AgoEjbInvalidException aieie )
  {
    //
    //  Getting here will mean that a catastrophic error occurred,
    //  in which case simply return whatever errors have accumulated.
    //
  }

  // Returned errors include those recorded before any early stop.
  return m_errMgr.getErrors();
}



/**
 * This method is the entry point to the EJB Validator.
 * @param  jar       The current JAR (non-null).
 * @param  bean      The bean object from the currently loaded Jar (non-null).
 * @param  nMax      This is the maximum number of errors that the err()
 *                   function will accept before throwing an exception.
 */
public static Enumeration
validate(Jar jar, EJBBean bean, int nMax, int nMaxFatals, int nMaxNonFatals, int nMaxWarnings)
{
  AgoRsrcMgr ic = Resources.getIC();
  // A fresh manager per call, so counts and limits do not carry over between beans.
  m_errMgr = new PvErrorMgr(ic, nMax, nMaxFatals, nMaxNonFatals, nMaxWarnings);
  return validate(jar,bean);
}



/**
 * This method is the entry point to the EJB Validator.
 */
public static Enumeration 
validate(Jar jar, EJBBean bean, PvErrorMgr em)
{
  // A caller-supplied manager keeps accumulating errors across successive validate() calls.
  m_errMgr = em;
  return validate(jar,bean);
}



private static void
validateEntity(Jar jar, EJBBean bean, EJBAssemblyDesc assemblyDesc, EJBRemoteInterface remoteInterface, EJBHomeInterface homeInterface, 
               EJBImplObject implementation, int stage, AgoRsrcMgr ic)
{
  //
  //  Must exist.
  //
  PvEntityDeploymentDesc ed = new PvEntityDeploymentDesc(jar, bean, assemblyDesc, ic, m_errMgr);
  // Runs even when assemblyDesc is null, since the deployment descriptor check must always happen.
  ed.validate();

  if (remoteInterface != null)
  {
    PvRemoteInterface ri = new PvRemoteInterface(jar, bean, remoteInterface, ic, m_errMgr);
    ri.validate();
  }

  if (homeInterface != null)
  {
    PvEntityHomeInterface ehi = new PvEntityHomeInterface(jar, bean, homeInterface, ic, m_errMgr);
    ehi.validate();
  }

  if (implementation != null)
  {
    // Only implementation validation receives the JAR stage.
    PvEntityImplementation ei = new PvEntityImplementation(jar, bean, implementation, ic, m_errMgr, stage);
    ei.validate();
  }
}



private static void
validateSession(Jar jar, EJBBean bean, EJBAssemblyDesc assemblyDesc, EJBRemoteInterface remoteInterface, EJBHomeInterface homeInterface, 
               EJBImplObject implementation, int stage, AgoRsrcMgr ic)
{
  //
  //  Must exist.
  //
  PvSessionDeploymentDesc ed = new PvSessionDeploymentDesc(jar, bean, assemblyDesc, ic, m_errMgr);
  // Runs even when assemblyDesc is null, as for entity beans.
  ed.validate();

  if (remoteInterface != null)
  {
    PvRemoteInterface ri = new PvRemoteInterface(jar, bean, remoteInterface, ic, m_errMgr);
    ri.validate();
  }

  if (homeInterface != null)
  {
    PvSessionHomeInterface shi = new PvSessionHomeInterface(jar, bean, homeInterface, ic, m_errMgr);
    shi.validate();
  }

  if (implementation != null)
  {
    PvSessionImplementation si = new PvSessionImplementation(jar, bean, implementation, ic, m_errMgr, stage);
    si.validate();
  }
}

}
