package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.des.impl.ejbintrospect.EJBClass;
import com.syrorio.des.impl.ejbintrospect.EJBMethod;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static helpers shared by the home-interface and implementation validators; all state is the two
 * lazily cached Class objects below.
 */
class PvHelper
{
    /**
     * Both fields stay null until isCollection first needs them; each is then cached for the life
     * of the class.
     */
    static Class enumerationClass;
    static Class collectionClass;

   static boolean hasPublicDefaultConstructor(EJBClass cl)	 {
	  boolean ret = false;

	  // Stops at the first public constructor with no parameters; a class that lists no
	  // constructors yields false.
	  for (Enumeration constructors = cl.getConstructors(false); constructors.hasMoreElements();)
	  {
		 EJBMethod m = (EJBMethod)constructors.nextElement();
		 int mods = m.getModifiers();

		 if (Modifier.isPublic(mods) && m.getParameterCount() == 0)
		 {
			ret = true;
			break;
		 }
	  }

	  return ret;
   }

   static boolean isCollection(EJBClass cl)
	{
	  boolean ret = false;

	  // A null class returns false before any class lookup; the Collection type is resolved only
	  // if the Enumeration test fails.
	  if (cl != null &&	 (cl.instanceOf(enumerationClass != null ? enumerationClass : (enumerationClass = classForName("java.util.Enumeration"))) ||
									 cl.instanceOf(collectionClass != null ? collectionClass : (collectionClass = classForName("java.util.Collection")))))
		 ret = true;

	  return ret;
   }

   /**
	Converts the passed-in resource IDs to string. Creates the array of strings.
	@return the array of strings containing the values specified. If <code>parStrID1</code>
	is less than 1, then the return is <code>null</code>. The return array can
	potentially have 3 elements; the second and third elements are added only if
	<code>parStrID2</code> and <code>parStrID3</code> are greater than 0.
	@param ic the resource-bundle manager from where the values are to be extracted
	@param parStrID1 resource ID of the string to be inserted into array index '0'
	@param parStrID2 resource ID of the string to be inserted into array index '1'
	@param parStrID3 resource ID of the string to be inserted into array index '2'
	*/
   static String[] parIDtoArray(AgoRsrcMgr ic, int parStrID1, int parStrID2, int parStrID3)
	{
	  String[] strings = null;
	  int numIDs = 0;

	  if (parStrID1 > 0)
	  {
		 numIDs = 1;

		 if (parStrID2 > 0)
		 {
			numIDs = 2;

			if (parStrID3 > 0)
			   numIDs = 3;
		 }

		 // The length counts only the leading positive IDs: (5, 7, 0) gives 2 elements, and (5, 0,
		 // 9) gives 1 because the third ID is read only when the second is positive.
		 strings = new String[numIDs];

		 strings[0] = ic.getString(parStrID1);
		 if (parStrID2 > 0)
		 {
			strings[1]  = ic.getString(parStrID2);

			if (parStrID3 > 0)
			   strings[2]  = ic.getString(parStrID3);
		 }
	  }

	  return strings;
   }

   static void printMethodVector(String title, Vector methods)
	{
		System.out.println("----------------------------------------");
		System.out.println("\t" + title + "\n");
		for (int i = 0; i < methods.size(); i++)
		{
			EJBMethod m = (EJBMethod)methods.elementAt(i);

			System.out.println("\t" + i + ") " + m.getSignature(false));
		}
		System.out.println("----------------------------------------");
	}

   /**
    * Wraps the checked lookup failure in an unchecked NoClassDefFoundError with the same message,
    * so callers need no try block.
    */
   static Class classForName(String className)
   {
      try
      {
         return Class.forName(className);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
