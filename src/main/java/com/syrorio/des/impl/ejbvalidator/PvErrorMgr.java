/*
 * Collects validation errors as ErrorDesc records and counts them per level: 8 catastrophic, 4
 * fatal, 2 non-fatal, and any other level as a warning. Each err call builds the message, stores
 * the record, counts it unless that level is unlimited, and then throws AgoEjbInvalidException
 * once the count passes its maximum. Because the record is stored before the limit check, the
 * error that crosses the limit is kept. The collected errors and per-level totals can be read back
 * with getErrors and getNumErrors.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.util.ErrorDesc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the class used to report general EJB deployment errors. The
 * errors are collected, and AgoEjbInvalidException is thrown once the
 * maximum number of errors for a level is exceeded.
 */

public class PvErrorMgr
{
// -------------------------------------------------------------------------
   public static final int ERROR_MAX_USE_DEFAULT = -1;
   /**
    * -1 selects a level's default maximum in the constructor; -2 turns off both counting and the
    * limit for that level.
    */
   public static final int ERROR_MAX_UNLIMITED = -2;

// -------------------------------------------------------------------------
// PRIVATE VARIABLES DECLARED HERE
// -------------------------------------------------------------------------
   private final static int ERROR_CATASTROPHIC_MAX_DFLT = 1;
   /**
    * Limits are exceeded only when a count goes above them, so the default of 5 fatal errors makes
    * the sixth one throw.
    */
   private final static int ERROR_FATAL_MAX_DFLT = 5;
   private final static int ERROR_NON_FATAL_MAX_DFLT = 10;
   private final static int ERROR_WARNING_MAX_DFLT = 15;

   /**
    * ErrorDesc entries in the order they were reported, including the one that triggered the
    * exception.
    */
   private Vector        m_errors;
   private AgoRsrcMgr    m_IC;
   private int           m_nNumCatastrophic;
   private int           m_nNumFatal;
   private int           m_nNumNonFatal;
   private int           m_nNumWarnings;
   private int           m_nMaxCatastrophic;
   private int           m_nMaxFatal;
   private int           m_nMaxNonFatal;
   private int           m_nMaxWarnings;

// -------------------------------------------------------------------------
   public PvErrorMgr(AgoRsrcMgr ic,
      int nMaxCatastrophicErrors,
      int nMaxFatalErrors,
      int nMaxNonFatalErrors,
      int nMaxWarnings)
   {
      m_IC                = ic;
      // For example, passing -1, 3, -2, -1 gives limits of 1, 3, unlimited and 15.
      m_nMaxCatastrophic  = nMaxCatastrophicErrors == ERROR_MAX_USE_DEFAULT? ERROR_CATASTROPHIC_MAX_DFLT : nMaxCatastrophicErrors;
      m_nMaxFatal         = nMaxFatalErrors        == ERROR_MAX_USE_DEFAULT? ERROR_FATAL_MAX_DFLT        : nMaxFatalErrors;
      m_nMaxNonFatal      = nMaxNonFatalErrors     == ERROR_MAX_USE_DEFAULT? ERROR_NON_FATAL_MAX_DFLT    : nMaxNonFatalErrors;
      m_nMaxWarnings      = nMaxWarnings           == ERROR_MAX_USE_DEFAULT? ERROR_WARNING_MAX_DFLT      : nMaxWarnings;
      m_errors            = new Vector();
   }

// -------------------------------------------------------------------------
   public void err(int level, int errMsgID, Exception ex, String[] info, String[] specPars, String[] offender)
   {
      // Generate an error using parameters: level, msg id, exception, info,
      // spec parameters, and offending object

      String message = m_IC.buildMessage(errMsgID, info);
      // The spec description text is fetched only when spec parameters are given; otherwise it is
      // passed as null.
      String ejbSpecDesc = specPars != null ? m_IC.getString(136) : null;
      ErrorDesc ed = new ErrorDesc(
         level, message, ex, ejbSpecDesc, specPars, offender);
      // The error is stored before counting and the limit check, so it survives the exception
      // thrown below.
      m_errors.addElement(ed);

      // Increment counter to keep track of errors
      // (8 catastrophic, 4 fatal, 2 non-fatal, otherwise warning)

      if (level == 8)
      {
         // Unlimited levels are never counted, so getNumErrors reports 0 for them.
         if ( m_nMaxCatastrophic != ERROR_MAX_UNLIMITED )
            m_nNumCatastrophic++;
      }
      else if (level == 4)
      {
         if ( m_nMaxFatal != ERROR_MAX_UNLIMITED )
            m_nNumFatal++;
      }
      else if (level == 2)
      {
         if ( m_nMaxNonFatal != ERROR_MAX_UNLIMITED )
            m_nNumNonFatal++;
      }
      else
      {
         if ( m_nMaxWarnings != ERROR_MAX_UNLIMITED )
            m_nNumWarnings++;
      }

      // Only the level just reported is checked against its limit.
      if (isErrorMaxExceeded(level))
      {
         // The exception message depends on the level: 132 for catastrophic, 133 fatal, 134
         // non-fatal and 135 for anything else.
         errMsgID = 135;
         if (level == 8)
            errMsgID = 132;
         else if (level == 4)
            errMsgID = 133;
         else if (level == 2)
            errMsgID = 134;

         throw new AgoEjbInvalidException(null, m_IC, errMsgID);
      }
   }

// -------------------------------------------------------------------------
   public void err(int level, int errMsgID, String arg1, String arg2, String[] specPars, String[] offender)
   {
      // The two strings become the message arguments passed to buildMessage.
      String[] info = new String[] {arg1, arg2};
      err(level, errMsgID, (Exception)null, info, specPars, offender);
   }

// -------------------------------------------------------------------------
   public void err(int level, int errMsgID, String[] specPars, String[] offender)
   {
      // Reports with no exception and no message arguments.
      err(level, errMsgID, (Exception)null, (String[])null, specPars, offender);
   }

// -------------------------------------------------------------------------
   public static int getDefaultMax(int errorType)
   {
      int defaultMax = 0;

      // Any type other than 8, 4, 2 or 1 yields 0.
      switch (errorType)
      {
      case 8:
         defaultMax = ERROR_CATASTROPHIC_MAX_DFLT;
         break;
      case 4:
         defaultMax = ERROR_FATAL_MAX_DFLT;
         break;
      case 2:
         defaultMax = ERROR_NON_FATAL_MAX_DFLT;
         break;
      case 1:
         defaultMax = ERROR_WARNING_MAX_DFLT;
         break;
      default:
         break;

      };

      return defaultMax;
   }

// -------------------------------------------------------------------------
   public Enumeration getErrors()
   {
      // Enumerates the live Vector, not a snapshot.
      return m_errors.elements();
   }

// -------------------------------------------------------------------------
   int getNumErrors (int errTypes)
   {
      //add the errors requested.

      int numErrors =0;

      // errTypes is a bit mask of levels; for example 12 sums the catastrophic and fatal counts,
      // and 15 sums all four.
      if ( (errTypes & 8) > 0 )
      {
        numErrors += m_nNumCatastrophic;
      }

      if ( (errTypes & 4) > 0 )
      {
        numErrors += m_nNumFatal;
      }

      if ( (errTypes & 2) > 0 )
      {
        numErrors += m_nNumNonFatal;
      }

      if ( (errTypes & 1) > 0 )
      {
        numErrors += m_nNumWarnings;
      }

      return numErrors;
   }

// -------------------------------------------------------------------------
   // Check to see if the list of errors exceeded the maximum allowed by the user
   private boolean isErrorMaxExceeded(int errType)
   {
      boolean bExceeded = false;

      // Levels other than 8, 4 and 2 are checked against the warning count and limit.
      if (errType == 8 && m_nMaxCatastrophic!=ERROR_MAX_UNLIMITED)
      {
         if (m_nNumCatastrophic > m_nMaxCatastrophic)
            bExceeded = true;
      }
      else if (errType == 4 && m_nMaxFatal!=ERROR_MAX_UNLIMITED)
      {
         if (m_nNumFatal > m_nMaxFatal)
            bExceeded = true;
      }
      else if (errType == 2 && m_nMaxNonFatal!=ERROR_MAX_UNLIMITED)
      {
         if (m_nNumNonFatal > m_nMaxNonFatal)
            bExceeded = true;
      }
      else if (m_nMaxWarnings!=ERROR_MAX_UNLIMITED)
      {
         if (m_nNumWarnings > m_nMaxWarnings)
            bExceeded = true;
      }

      return bExceeded;
   }
}
