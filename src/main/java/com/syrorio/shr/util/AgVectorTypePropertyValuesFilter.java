/*
 * Removes matching values, in place, from a Vector of property values. It uses the tuples whose
 * type equals the given type, ignoring case. Construction rejects a null or empty tuple array with
 * AgPropertyFilterException.
 */
package com.syrorio.shr.util;

import java.util.Vector;

public class AgVectorTypePropertyValuesFilter
{
  AgoMetaTypePropertyValueTuple[] m_excludes;
  int m_excludesCount = -1;

  public AgVectorTypePropertyValuesFilter(AgoMetaTypePropertyValueTuple[] excludes) throws AgPropertyFilterException
  {
    if (excludes != null)
    {
      m_excludes = excludes;
      m_excludesCount = excludes.length;
      if( m_excludesCount < 1 )
        throw new AgPropertyFilterException("Empty exclusion value object provided");
    }
    else
      throw new AgPropertyFilterException("No exclusion value object provided");
  }

  public static void dp(String msg)
  {
    System.out.println(msg);
  }

  public void filterPropertyValues(String type, Vector vect) throws AgPropertyFilterException
  {
    if (type == null)
      throw new AgPropertyFilterException("No type provided for filter");

    // Tuples are applied in order, and each one works on the vector as already narrowed by earlier
    // ones.
    for (int i = 0; i < m_excludesCount; i++)
    {
      AgoMetaTypePropertyValueTuple ex = m_excludes[i];
      if (type.equalsIgnoreCase(ex.m_type))
      {
        int vc = ex.m_valuesCount;

        // With a single value, only the first equal element is removed, because the loop stops
        // there; e.g. [a,b,a] minus a leaves [b,a].
        if (vc == -1)
        {
          for(int v = 0; v < vect.size(); v++)
          {
            Object val = vect.elementAt(v);
            if (val.equals(ex.m_value))
            {
              vect.removeElementAt(v);
              break;
            }
          }
        }
        else
        {
          // With a value array, every element equal to any listed value is removed; e.g. [x,y,x]
          // with values {x} becomes [y].
          for(int v = 0; v < vect.size(); v++)
          {
            Object val = vect.elementAt(v);
            for(int vv = 0; vv < vc; vv++)
            {
              if (val.equals(ex.m_values[vv]))
              {
                vect.removeElementAt(v);
                // re-examine the element that moved into this slot
                v--;
                break;
              }
            }
          }
        }
      }
    }
  }

}
