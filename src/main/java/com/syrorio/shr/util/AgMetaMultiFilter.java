package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Combines multiple filters and acts as one
 * <p>
 */

public final class AgMetaMultiFilter
    implements AgiMetaStreamFilter
{
  private Vector  m_filters = new Vector();

  public AgMetaMultiFilter()
  {
  }

  public AgMetaMultiFilter(AgiMetaStreamFilter op1,
                           AgiMetaStreamFilter op2)
  {
    this();
    addFilter(op1);
    addFilter(op2);
  }

  public void addFilter(AgiMetaStreamFilter ms)
  {
    // Filters that emit their own properties (hint 2) cannot be combined
    int hints = ms.getHints();
    if( (hints & 2) != 0 )
      throw new AgoUnsupportedOperationException();
    m_filters.addElement(ms);
  }


  public void emitProperties(MetaDataStreamer mds,
                             MetaData meta)
  {
    // This will never be called. If it is that means the filter doesn't
    // support the proper hints.
    throw new AgoUnsupportedOperationException();
  }

  public int getHints()
  {
    int hints = 0;

    // Merge together the hint values of all the filters we hold.
    Enumeration e = m_filters.elements();
    while(e.hasMoreElements())
    {
      AgiMetaStreamFilter p = (AgiMetaStreamFilter)e.nextElement();
      hints |= p.getHints();
    }
    return hints;
  }

  public boolean okToEmitNode(MetaData meta)
  {
    AgiMetaStreamFilter p;
    Enumeration e;

    e = m_filters.elements();
    while(e.hasMoreElements())
    {
      p = (AgiMetaStreamFilter)e.nextElement();
      if(!p.okToEmitNode(meta))
        return false;
    }
    return true;
  }

  public boolean okToEmitProperty(MetaData meta, String name)
  {
    AgiMetaStreamFilter p;
    Enumeration e;

    e = m_filters.elements();
    while(e.hasMoreElements())
    {
      p = (AgiMetaStreamFilter)e.nextElement();
      if(!p.okToEmitProperty(meta, name))
        return false;
    }
    return true;
  }
}
