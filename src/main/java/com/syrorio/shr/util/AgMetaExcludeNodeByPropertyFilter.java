/*
 * Decides, node by node, whether a metadata stream may emit it. It reads one or several properties
 * on the node and refuses the node when a value equals one of the exclusion values. Only
 * okToEmitNode filters; every property is allowed and emitProperties does nothing, which fits the
 * hint value 1.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.IOException;

/**
 * META PROCESSOR META STREAM FILTER:
 * Controls the streaming of qualifying META DataModel nodes based the existence of a particular property
 * and if that property has a specific value. If both are true, then the node is excluded from
 * being streamed.
 * <p>
 */


public class AgMetaExcludeNodeByPropertyFilter
  implements AgiMetaStreamFilter
{
  String m_property;
  String[] m_properties;
  Object[] m_values;
  int m_valueCount;
  int m_propCount;

  public AgMetaExcludeNodeByPropertyFilter(String propName, Object excludevalue)
  {
    m_property = propName;
    m_properties = null;
    // A single value is wrapped in a one-element array so okToEmitNode handles both
    // single-property constructors the same way.
    m_values = new Object[1];
    m_values[0] = excludevalue;
    m_valueCount = 1;
  }

  public AgMetaExcludeNodeByPropertyFilter(String propName,
                                           Object[] excludevalues)
  {
    m_property = propName;
    m_properties = null;
    m_values = excludevalues;
    m_valueCount = m_values.length;
  }

  public AgMetaExcludeNodeByPropertyFilter(String[] propNames,
                                           Object[] excludevalues)
  {
    m_property = null;
    m_properties = propNames;
    m_values = excludevalues;
    m_valueCount = m_values.length;
    m_propCount = m_properties.length;
  }

  public void emitProperties(MetaDataStreamer mds, MetaData meta)
      throws IOException
  {
  }

  public int getHints() { return 1; }

  public boolean okToEmitNode(MetaData meta)
  {
    if(m_property != null)
    {
      Object pvalue = meta.getObjectValue(m_property);
      // A node that lacks the property is always emitted.
      if(pvalue == null)
        return true;
      // The node's value is compared with equals, so a null exclusion value never matches; e.g.
      // values {"A","B"} with a property value of "B" excludes the node.
      for(int cc = 0; cc < m_valueCount; cc++)
      {
        if(pvalue.equals(m_values[cc]))
          return false;
      }
      return true;
    }
    // In the multi-property form each exclusion value is expected to be an Object[]; non-array
    // entries are skipped. The node is excluded when any listed property equals any element of any
    // inner array.
    if(m_properties != null)
    {
      for(int mm = 0; mm < m_propCount; mm++)
      {
        Object pvalue = meta.getObjectValue(m_properties[mm]);
        if(pvalue != null)
        {
          for(int cc = 0; cc < m_valueCount; cc++)
          {
            if(m_values[cc] instanceof Object[])
            {
              Object[] values = (Object[]) m_values[cc];
              for(int bb = 0; bb < values.length; bb++)
              {
                if(pvalue.equals(values[bb]))
                  return false;
              }
            }
          }
        }
      }
      return true;
    }
    return true;
  }


  public boolean okToEmitProperty(MetaData meta, String propname)
  {
    return true; // don't exclude
  }
}
