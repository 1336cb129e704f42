package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * Allows the specification of property names that are allowed to be streamed out.
 * This will result in only the properties specified
 * and not the standard property list will be emitted.
 * <p>
 */


public class AgMetaIncludePropertyFilter
    implements AgiMetaStreamFilter
{
  String[] m_propList;
  int m_propLen;

  public AgMetaIncludePropertyFilter(String[] proplist)
  {
    setPropList(proplist);
  }


  public void emitProperties(MetaDataStreamer mds, MetaData meta) throws IOException
  {
    mds.emitPropertySubset(meta, m_propList);
  }

  public int getHints()
  {
    return 2;
  }

  public boolean okToEmitNode(MetaData meta)
  {
    return true;
  }

  public boolean okToEmitProperty(MetaData meta, String propname)
  {
    return true;
  }

  public void setPropList(String[] proplist)
  {
    m_propList = StringMisc.clone(proplist);
    m_propLen = m_propList.length;
  }

}
