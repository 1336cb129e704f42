package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.des.impl.ejbintrospect.Jar;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Static matching helpers for EJB method signatures. Exception modes: EXACTLY needs each exception
 * set to contain the other, LTR needs every exception of the first method in the second, RTL the
 * reverse, and NONE skips the check.
 */
public class PvMethodHelper
{
   public static final int MATCH_EX_EXACTLY = 1;
   public static final int MATCH_EX_LTR = 2;
   public static final int MATCH_EX_RTL = 3;
   public static final int MATCH_EX_NONE = 4;

   /**
	Match the arguments of two methods
	@return <code>true</code> if the arguments match or if either of the methods
	is <code>null</code>, <code>false</code> otherwise
	*/
   public static boolean argumentsMatch(EJBMethod m1, EJBMethod m2)
   {
      boolean bMatch = true;

      // Null methods are not compared
      if (m1 == null || m2 == null) return bMatch;

      String[] args1 = m1.getParametersInfo();
      String[] args2 = m2.getParametersInfo();

      // If both methods do not have the same number of arguments,
      // they do not match
      if (args1.length != args2.length)
      {
	 bMatch = false;
	 return bMatch;
      }

      // If both methods have the same number of arguments,
      // they match if the type is the same
      // If both methods do not have any arguments they match
      for (int i = 0; i < args1.length; i+=2)
      {
	 if (!args1[i].equals(args2[i]))
	 {  // Type mismatch
	    bMatch = false;
	    return bMatch;
	 }
      }
      return bMatch;
   }

   /**
	Checks the return type and the required exceptions of a method and performs
	the RMI-IIOP compliance checks.

	allowedRetTypes is:
		null - if the check is not needed,
		empty - acts the same as null, essentially the check is not needed

	*/
   static void checkMethod(Jar jar,
						   EJBMethod method,                     // The method being checked
						   String where,                         // Where the method was defined (in Home,
						   // Remote, Enterprise Bean Class)
						   String[] mustHaveExceptions,         // Exceptions required to be thrown
						   String[] ejbSpecParExceptions,       // spec text reported with a missing exception
						   String[] allowedRetTypes,            // Allowed return types, not specified is null
						   String[] ejbSpecRequiredRetTypes,     // spec text reported with a disallowed return type
						   PvErrorMgr errMgr)
	throws AgoEjbInvalidException, ClassNotFoundException
   {
      int i = 0, j = 0, k = 0;
      boolean bPresent = false;
      boolean bAllowed = false;

      // methods without a return type are not checked
      EJBClass retType = method.getReturnType();
      // A method with no return type returns here, so the exception and RMI-IIOP checks below are
      // skipped too.
      if (retType == null)
	 return;

      if (allowedRetTypes != null && allowedRetTypes.length > 0)
      {
	 bAllowed = false;
	 for (i = 0; i < allowedRetTypes.length; i++)
	 {
	    if (retType.getName().equals(allowedRetTypes[i]))
	    {
	       bAllowed = true;
	       break;
	    }
	 }

	 if (!bAllowed)
	 {
	    // Joins the allowed names for the message, e.g. {"A","B"} gives "A, B".
	    String allowed = allowedRetTypes[0];
	    for (i = 1; i < allowedRetTypes.length; i++)
	       allowed = allowed + ", " + allowedRetTypes[i];

	    errMgr.err(2,
				  85,
				  allowed, null,
				  ejbSpecRequiredRetTypes,
				  PvMethodHelper.toStringArray(where, method.getSignature(false)));
	 }
	}

    if (mustHaveExceptions != null && mustHaveExceptions.length != 0)
	{
	    // check that each required exception is thrown by the method

		String[] exceptions = method.getExceptions();
		// Names are compared as exact strings, so a subclass of a required exception does not
		// count; each missing one is reported separately.
		for (k = 0; k < mustHaveExceptions.length; k++)
		{
	 		bPresent = false;
	 		for (j = 0; j < exceptions.length; j++)
		 		if (exceptions[j].equals(mustHaveExceptions[k]))
				{
					bPresent = true;
					break;
				}

		if (!bPresent)
				    errMgr.err(2,
				      58,
				      mustHaveExceptions[k], null,
				      ejbSpecParExceptions,
						toStringArray(where, method.getSignature(false)));
			}
	}

   /*
	Perform RMI-IIOP compliance checks
	*/
	Enumeration e = RmiComplianceChecker.checkMethod(jar, method);

	// All RMI-IIOP findings go into one report joined by ';', e.g. "x" and "y" give "x;y".
	if( e.hasMoreElements() )
	{
	  String info, details = "";
	  while( e.hasMoreElements() )
	  {
		info = (String)e.nextElement();
		if(!details.equals(""))
		  details += ";";
		details += info;
	  }
	  errMgr.err(2,
				46,
				details, null,
				PvHelper.parIDtoArray(Resources.getIC(), 148, 157, 0),
			    toStringArray(where, method.getSignature(false)));
	}
 }

   /**
	Match the exceptions of two methods using the specified matching method (inclusion/exclusion)
	@param mode one of following constants: MATCH_EX_EXACTLY, MATCH_EX_LTR, MATCH_EX_RTL
	@return <code>true</code> if the exceptions match, <code>false</code> otherwise
	and if either of the methods is <code>null</code>
	*/
   public static boolean exceptionsMatch(EJBMethod m1, EJBMethod m2, int mode)
   {
      boolean bMatch = false;
      int i, j;

      // cannot match null methods
      if (m1 == null || m2 == null) return bMatch;

      String[] ex1 = m1.getExceptions();
      String[] ex2 = m2.getExceptions();

      // logical optimization - if the number of exceptions is not the same
      // and the mode is exact then set match to false and exit
      if (mode == MATCH_EX_EXACTLY && ex1.length != ex2.length) return bMatch;

      if (mode == MATCH_EX_LTR)
	 bMatch = matchSetsLeftToRight(ex1, ex2);
      else if (mode == MATCH_EX_RTL)
	 bMatch = matchSetsLeftToRight(ex2, ex1);
      else if (mode == MATCH_EX_EXACTLY)
      {  // this special case needs to be handled
	 bMatch = matchSetsLeftToRight(ex1, ex2);

	 if (bMatch) // set m1->m2 matches, now check set m2->m1
			      bMatch = matchSetsLeftToRight(ex2, ex1);
      }

      // Any other mode, including MATCH_EX_NONE passed directly, leaves the result false;
      // methodsMatch avoids this by not calling here for NONE.
      return bMatch;
   }

   /**
	Look for a match for the methods specified using the specified match criteria, argument, exception and
	return type
	@param m the Method to be matched
	@param set the set of methods in which to look for a match
	@param bMatchArgs set to <code>true</code> if argument count and types must match, <code>false</code>
	otherwise
	@param bMatchNames set to <code>true</code> if the names must match, <code>false</code> otherwise
	@param bMatchRetTypes set to <code>true</code> if the return types must match, <code>false</code> otherwise
	@param matchExceptions one of following constants: MATCH_EX_EXACTLY, MATCH_EX_LTR, MATCH_EX_RTL,
	MATCH_EX_NONE

	@return the method that matches or <code>null</code> if a match is not found
	*/
   public static EJBMethod lookupMatch(EJBMethod m, Vector set, boolean bMatchArgs, boolean bMatchNames, boolean bMatchRetTypes, int matchExceptions)
   {
      EJBMethod m2, ret = null;

      // cannot match null methods or if the set is null
      if (m == null || set == null) return ret;

      boolean bMatch = true;

      for(int i = 0; i < set.size(); i++)
      {
	 m2 = (EJBMethod)set.elementAt(i);

		if (PvMethodHelper.methodsMatch(
			m, // method to match
			m2, // lookup-set look for a match
			bMatchArgs, // bMatchArguments
			bMatchNames, // bMatchNames
			bMatchRetTypes, // bMatchReturnTypes
			matchExceptions))
		{
		   ret = m2;
		   break;
		}
	 }

	 return ret;
   }

   /**
	Matches two sets of methods using the specific match criteria, optionally enforcing that every method
	in the sets have a match

	@param set1 the set of methods to match
	@param set2 the set of methods to match with
	@param bMatchArgs set to <code>true</code> if argument count and types must match, <code>false</code> otherwise
	@param bMatchNames set to <code>true</code> if the names must match, <code>false</code> otherwise
	@param bMatchRetTypes set to <code>true</code> if the return types must match, <code>false</code> otherwise
	@param matchExceptions one of following constants: MATCH_EX_EXACTLY, MATCH_EX_LTR, MATCH_EX_RTL, MATCH_EX_NONE
	@param bMatchExactly enforces method matching in both directions
	@return an Enumeration of Object[] where the first element of an array is the EJBMethod object, the
	second element is a Boolean (true if the method from set1 does not have a matching method in set2,
	false if the method from set2 does not have a matching method in set1)
   */
   public static Enumeration matchMethodSets(Vector set1, Vector set2, boolean bMatchArgs, boolean bMatchNames, boolean bMatchRetTypes, int matchExceptions, boolean bMatchExactly)
   {
      EJBMethod m1 = null, m2 = null;
      Object[] objArr = null;
      int i = 0, j = 0;
      boolean bMatch = false;
      Vector mismatches = new Vector();
      Enumeration e = null;

      // Null sets give an empty enumeration, which looks the same to callers as a full match.
      if (set1 == null || set2 == null) return mismatches.elements();

      for (i = 0; i < set1.size(); i++)
      {
	 m1 = (EJBMethod)set1.elementAt(i);

		// Look in the set2 for a match with m1
		for (j = 0; j < set2.size(); j++)
	{
	   m2 = (EJBMethod)set2.elementAt(j);
			 bMatch = PvMethodHelper.methodsMatch(
				 m1, // method to match
				 m2, // lookup-set, look for a match
				 bMatchArgs, // bMatchArguments
				 bMatchNames, // bMatchNames
				 bMatchRetTypes, // bMatchReturnTypes
				 matchExceptions);

	   if (bMatch)
				 break;
	}

	// With an empty set2 the inner loop never runs, bMatch stays false and every method of set1 is
	// reported.
	if (!bMatch)
	{
	   objArr = new Object[2];
	   objArr[0] = m1;  // set1 contains the method that did not match
	   objArr[1] = new Boolean(true);

	   mismatches.addElement(objArr);
	}
      }

      // Runs whenever exact matching is requested. The mode is mirrored for
      // the reverse pass: RTL becomes LTR, LTR becomes NONE, and EXACTLY and NONE stay.
      if (bMatchExactly)
      {  // matched one way, need to match in the other direction
	 matchExceptions = (matchExceptions==MATCH_EX_LTR ? MATCH_EX_NONE : (matchExceptions==MATCH_EX_RTL ? MATCH_EX_LTR : matchExceptions));
	 // Passing false here means the reverse pass does not recurse again.
	 e = matchMethodSets(set2, set1, bMatchArgs, bMatchNames, bMatchRetTypes, matchExceptions, false);
      }

      if (e != null)
      {
	 while(e.hasMoreElements())
	 {
	    objArr = (Object[])e.nextElement();
	    // Reverse-pass entries are re-flagged false to mark methods from set2 with no match in
	    // set1.
	    objArr[1] = new Boolean(false);

	    mismatches.addElement(objArr);
	 }
      }

      return mismatches.elements();
   }

   private static boolean matchSetsLeftToRight(String[] set1, String[] set2)
   {
      boolean bMatch = false;

      // First, the simple case
      // Match an exceptionless method with any other
      if (set1.length == 0)
	 bMatch = true;
      else
      {
	 for (int i = 0; i < set1.length; i++)
	 {
	    bMatch = false;

	    for (int j = 0; j < set2.length; j++)
	    {
	       if (set1[i].equals(set2[j]))
				{
		  bMatch = true;
		  break;
	       }
	    }

			 // this method does LTR matching, if one of the exceptions does not match
			 // the methods do not match
			 if (!bMatch) break;
		  }
	   }

	   return bMatch;
			}

   /**
	Matches two methods using the specified criteria
	@param m1 first method
	@param m2 second method
	@param bMatchArgs set to <code>true</code> if argument count and types must match, <code>false</code> otherwise
	@param bMatchNames set to <code>true</code> if the names must match, <code>false</code> otherwise
	@param bMatchRetTypes set to <code>true</code> if the return types must match, <code>false</code> otherwise
	@param matchExceptions one of following constants: MATCH_EX_EXACTLY, MATCH_EX_LTR, MATCH_EX_RTL, MATCH_EX_NONE
	@return <code>true</code> if the methods match, <code>false</code> otherwise
	*/
   public static boolean methodsMatch(EJBMethod m1, EJBMethod m2, boolean bMatchArgs, boolean bMatchNames, boolean bMatchRetTypes, int matchExceptions)
   {
      boolean bMatch = true;

      // Checks run as names, arguments, return types, then exceptions, and stop at the first
      // failure. Because argumentsMatch accepts null, null methods fail only through the other
      // checks.
      if (bMatchNames)
			bMatch = namesMatch(m1, m2);

      if (bMatch && bMatchArgs)
			bMatch = argumentsMatch(m1, m2);

      if (bMatch && bMatchRetTypes)
			bMatch = retTypesMatch(m1, m2);

      if (bMatch && matchExceptions != PvMethodHelper.MATCH_EX_NONE)
	 bMatch = exceptionsMatch(m1, m2, matchExceptions);

		return bMatch;
   }

	public static boolean methodsMatchExactly(EJBMethod m1, EJBMethod m2)
	{
		return methodsMatch(m1, m2, true, true, true, PvMethodHelper.MATCH_EX_EXACTLY);
	}

	/**
	Match the names of two methods
	@return <code>true</code> if the names are the same, <code>false</code> otherwise
	and if either of the methods is <code>null</code>
	*/
   public static boolean namesMatch(EJBMethod m1, EJBMethod m2) {
      boolean bMatch = false;

      // Cannot match null methods
      if (m1 == null || m2 == null) return bMatch;

      if (m1.getName().equals(m2.getName())) bMatch = true;

      return bMatch;
	}

	/**
	Compares the return types of two methods
	@return <code>true</code> if the return types are of the same type, <code>false</code>
	otherwise and if either of the methods is <code>null</code>
   */
   public static boolean retTypesMatch(EJBMethod m1, EJBMethod m2)
   {
      boolean bMatch = false;

      // cannot match null methods
      if (m1 == null || m2 == null) return bMatch;

      EJBClass retType1 = m1.getReturnType();
      EJBClass retType2 = m2.getReturnType();

      // all void methods match with one another
      if (retType1 == null || retType2 == null)
	 return retType1 == retType2;

      String retName1 = retType1.getName();
      String retName2 = retType2.getName();

      if (retName1.equals(retName2))
	 bMatch = true;

      return bMatch;
   }

   /**
    * Returns one element when cause2 is null and two otherwise.
    */
   private static String[] toStringArray(String cause1, String cause2)
   {
      String[] retArr = null;

      if (cause2 == null)
	 retArr = new String[1];
      else
	 retArr = new String[2];

      retArr[0] = cause1;
      if (cause2 != null)
	 retArr[1] = cause2;

      return retArr;
   }
}
