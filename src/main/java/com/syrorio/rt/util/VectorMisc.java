package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.Vector;

public class VectorMisc
{
   public static boolean contains(Vector vector, String value)
   {
      // Matching ignores case and skips non-String elements. value must be non-null once a String
      // element is met.
      for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
      {
         Object el = enumeration.nextElement();
         if ((el instanceof String) && value.equalsIgnoreCase((String) el))
         {
            return true;
         }
      }
      return false;
   }

   public static void appendElements(Vector src, Vector addto)
   {
      // A null on either side does nothing. Elements are appended in source order.
      if (null == src || null == addto)
         return;

      for (Enumeration enumeration = src.elements(); enumeration.hasMoreElements();)
      {
         addto.addElement(enumeration.nextElement());
      }
   }

   // Returns true if the two Vectors are equal element by element, nested
   // Vectors being compared recursively. Two null vectors are equal; a null
   // and a nonnull vector are not.
   public static boolean equals(Vector v1, Vector v2)
   {
      if (v1 == null && v2 == null)
         return true;
      if (v1 == null || v2 == null)
         return false;
      if (v1.size() != v2.size())
         return false;

      int n = v1.size();
      for (int i = 0; i < n; i++)
      {
         Object obj1 = v1.elementAt(i);
         Object obj2 = v2.elementAt(i);

         if (obj1 == null)
         {
            if (obj2 != null)
               return false;
         }
         else if (obj1 instanceof Vector && obj2 instanceof Vector)
         {
            // Nested Vectors recurse through this method, so the same null rules apply inside
            // them.
            if (!equals((Vector) obj1, (Vector) obj2))
               return false;
         }
         else if (!obj1.equals(obj2))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Convert a vector to an array of strings.  If the vector is null
    * or empty, return null.
    * @param vector the vector to convert
    * @return  the array of strings or null.
    */
   public static String[] toStringArray(Vector vector)
   {
      String[] result = null;

      if (null != vector)
      {
         int count = vector.size();
         if (count > 0)
         {
            result = new String[count];

            int index = 0;
            for (Enumeration enumeration = vector.elements(); enumeration.hasMoreElements();)
            {
               Object el = enumeration.nextElement();
               // A null element throws at toString(). The array keeps the vector's order.
               result[index++] = el.toString();
            }
         }
      }
      return result;
   }
}
