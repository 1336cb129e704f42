/*
 * Excludes a node when its type matches a tuple's type, ignoring case, and its value for that
 * tuple's property equals one of the tuple's values. Only okToEmitNode filters; properties always
 * pass.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.IOException;

public class AgMetaExcludeTypePropertyValuesFilter
    implements AgiMetaStreamFilter
{
  AgoMetaTypePropertyValueTuple[] m_excludes;
  /**
   * Stays -1 when no tuples were given, so the loop in okToEmitNode runs zero times and every
   * typed node passes.
   */
  int m_excludesCount = -1;

  public AgMetaExcludeTypePropertyValuesFilter(AgoMetaTypePropertyValueTuple[] excludes)
  {
    if (excludes != null)
    {
      m_excludes = excludes;
      m_excludesCount = excludes.length;
    }
  }

  public void emitProperties(MetaDataStreamer mds, MetaData meta) throws IOException
  {
  }

  public AgoMetaTypePropertyValueTuple[] getExclusionValues()
  {
    return m_excludes;
  }

  public int getHints()
  {
    return 1;
  }

  public boolean okToEmitNode(MetaData meta)
  {
    String type = meta.getType();
    // A node without a type is never emitted.
    if (type == null)
      return false;

    for (int i = 0; i < m_excludesCount; i++)
    {
      AgoMetaTypePropertyValueTuple ex = m_excludes[i];
      if (type.equalsIgnoreCase(ex.m_type))
      {
        Object val = meta.getObjectValue(ex.m_property);
        if(val == null)
          continue;
        // A count of -1 marks a tuple that holds one value in m_value instead of an array.
        int vc = ex.m_valuesCount;

        if (vc != -1)
        {
          // Loop through each lookup value
          for (int j = 0; j < vc; j++)
          {
            if (val.equals(ex.m_values[j]))
              return false;
          }
        }
        else
        {
          // No value array available, simple value is object
          if (val.equals(ex.m_value))
            return false;
        }
      }
    }

    return true;
  }


  public boolean okToEmitProperty(MetaData meta, String propname)
  {
    return true; // streams property
  }
}
