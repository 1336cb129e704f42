package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * Allows the specification of types that are allowed to be streamed out.
 * Nodes of any type other than the types specified are not emitted.
 * <p>
 */


public class AgMetaIncludeTypeFilter
    implements AgiMetaStreamFilter
{
  String[] m_typeList;
  int m_typeLen;

  public AgMetaIncludeTypeFilter(String type)
  {
    m_typeList = new String[1];
    m_typeList[0] = type;
    m_typeLen = 1;
  }

  public AgMetaIncludeTypeFilter(final String[] typelist)
  {
    setTypeList(typelist);
  }

  public void emitProperties(MetaDataStreamer mds, MetaData meta) throws IOException
  {
  }
  public int getHints()
  {
    return 1;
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

  public boolean okToEmitProperty(MetaData meta, String property)
  {
    return true;
  }

  public void setTypeList(final String[] typelist)
  {
    m_typeList = StringMisc.clone(typelist);
    m_typeLen = m_typeList.length;
  }
}
