package com.syrorio.shr.util;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * Allows only nodes of the listed types to be streamed out, and on them
 * only the listed properties. All other properties will be excluded.
 * <p>
 */

public class AgMetaIncludePropertyOnTypeFilter
    extends AgMetaIncludeTypeFilter
{
  String[] m_propList;
  int m_propLen;

  public AgMetaIncludePropertyOnTypeFilter(String[] typelist, String[] proplist)
  {
    super(typelist);
    setPropList(proplist);
  }

  public void emitProperties(MetaDataStreamer mds, MetaData meta) throws IOException
  {
    mds.emitPropertySubset(meta, m_propList);
  }

  public int getHints()
  {
    return 3;
  }

  public boolean okToEmitNode(MetaData meta)
  {
    String type = meta.getType();
    for(int ii = 0; ii < m_typeLen; ii++)
    {
      if(m_typeList[ii].equalsIgnoreCase(type))
        return true;
    }
    return false;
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
