package com.syrorio.shr.ejb2.util;

import com.syrorio.rt.util.Misc;
import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler;

import java.sql.SQLException;

import javax.ejb.EJBException;

/**
 *  Provides information for debugging applications.
 */

public final class AgoEJB2Debug
{

  // --- CLASS CONSTANTS ---------------------------------------------
  // -----------------------------------------------------------------

  public static final String EJB_DEBUG = "SSSWEJBDebug";

  /**
   * Name of the debug optional string passed to the VM with
   * 
   * &nbsp;&nbsp;&nbsp;-D<<i> name</i>>>=<<i> value</i>>&nbsp;
   */
  public static final String EJB_DEBUG_NAME = "SSSWEJBDebugName";

  /**
   * Debug of persistence manager sql operations.
   */
  public static final int EJB_PM_SQL = 1;

  /**
   * Debug of transactions
   */
  public static final int EJB_TRANSACTION = 2;

  /**
   * Debug of exceptions
   */
  public static final int EJB_EXCEPTION = 4;

  /**
   * Debug of security
   */
  public static final int EJB_SECURITY = 8;

  /**
   * Debug of persistence manager database meta data operations.
   */
  public static final int EJB_PM_METADATA = 16;

  /**
   * Debug of context pooling events.
   */
  public static final int EJB_CONTEXT_POOL = 32;


  // --- CLASS VARIABLES ---------------------------------------------
  // -----------------------------------------------------------------

  private static int m_debug = 0;

  /**
   * Substring filter on the names passed to isDebug; null matches every name.
   */
  private static String m_debugName;

  // --- STATIC INITIALIZER ------------------------------------------
  // -----------------------------------------------------------------

  static
  {
    // The property must be a decimal integer mask: 5 enables EJB_PM_SQL and EJB_EXCEPTION. A
    // non-numeric value throws NumberFormatException during class initialization.
    String debug = System.getProperty(EJB_DEBUG);
    if (debug != null)
      m_debug = Integer.parseInt(debug);
    // if we are debugging
    if (m_debug != 0)
    {
      // check for any debug name
      m_debugName = System.getProperty(EJB_DEBUG_NAME);
    }
  }

  // --- CLASS UTILITIES ---------------------------------------------
  // -----------------------------------------------------------------

  /**
   * Add to debug
   */
  public static void addToDebug(int debugMask)
  {
    // Bits are only added here. Setting EJB_PM_SQL also turns on SQL debug in the handler, and
    // neither this method nor setDebug turns it off.
    m_debug |= debugMask;
    if (isDebug(EJB_PM_SQL))
      AgoEJBSqlHandler.setDebugSQL(true);
  }

  /**
   * @param   s - the string to be output to System.out.println.
   */
  public static void dp(String s)
  {
    System.out.println(s);
  }

  /**
   * Output exception.
   */
  public static void dumpException(Throwable ex)
  {
    System.out.println("Caught exception: " + ex + ", stack trace:");
    if (ex instanceof EJBException)
    {
      // Causes and chained SQL exceptions are dumped recursively before the outer exception's own
      // stack trace.
      Exception x = ((EJBException)ex).getCausedByException();
      if (x != null)
        dumpException(x);
    }
    else if (ex instanceof SQLException)
    {
      Exception x = ((SQLException)ex).getNextException();
      if (x != null)
        dumpException(x);
    }

    System.out.println("---> ex: " + ex);
    ex.printStackTrace();
  }
  
  /**
   * Prints getData for each index from 0 to getColumnCount() - 1, one line per column.
   */
  public static final void dumpRow(AgiEntityRow row) {
    AgiEntityRowInfo rowInfo = row.getRowInfo();
    dp("Dump row: "+row);
    for (int i=0;i<rowInfo.getColumnCount();i++) {
      dp("   "+ row.getData(i));
    }
  }

  /**
   * Return a stack trace as a string.
   *
   * @see com.syrorio.rt.util.Misc#getStackTrace(Throwable)
   */
  public static String getStackTrace(Throwable ex)
  {
    return Misc.getStackTrace(ex);
  }

  /**
   * Is debug turned on?
   *
   * @return <c>true</c> if debug turned on.
   */
  public static boolean isDebug()
  {
    if (m_debug == 0)
      return false;

    return true;
  }

  /**
   * Is debug turned on for the passed debug code?  Which is the mask of bits
   * to be or'd together.
   */
  public static boolean isDebug(int which)
  {
    // Any one set bit is enough: isDebug(EJB_PM_SQL | EJB_EXCEPTION) is true if either bit is on.
    if (m_debug == 0)
      return false;
    if ((m_debug & which) == 0)
      return false;

    return true;
  }

  /**
   * Is debug turned on?
   */
  public static boolean isDebug(String name)
  {
    if (m_debug == 0)
      return false;
    if (!nameMatch(name))
      return false;

    return true;
  }

  /**
   * Is debug turned on for the passed debug code?  Which is the mask of bits
   * to be or'd together.
   * @param name - name to match against the debug name.
   */
  public static boolean isDebug(String name, int which)
  {
    if (m_debug == 0)
      return false;
    if (!nameMatch(name))
      return false;
    if ((m_debug & which) == 0)
      return false;

    return true;
  }

  /**
   * Is there a name match?
   */
  private static boolean nameMatch(String name)
  {
    // If no debug name specified show all
    if (m_debugName == null)
      return true;
    // If a debug name specified and no name given show nothing
    if (name == null)
      return false;
    // Does the name contains the debug name?
    return name.indexOf(m_debugName) != -1;
  }

  /**
   * Set debug
   */
  public static void setDebug(int debugMask)
  {
    // Replaces the whole mask. Clearing EJB_PM_SQL here leaves SQL debug on if it was already
    // enabled.
    m_debug = debugMask;
    if (isDebug(EJB_PM_SQL))
      AgoEJBSqlHandler.setDebugSQL(true);
  }

  /**
   * Set the name for debugging ...
   */
  public static void setDebugName(String name)
  {
    // Works whatever the mask is, unlike the static initializer; null makes every name match
    // again.
    m_debugName = name;
  }

  /**
   * Output exception if debugging to "System.out".  Users should test m_debug and call this method,
   * never blind trace.
   */
  public static void traceException(Throwable ex)
  {
    if (isDebug(EJB_EXCEPTION))
    {
      dumpException(ex);
    }
  }

}
