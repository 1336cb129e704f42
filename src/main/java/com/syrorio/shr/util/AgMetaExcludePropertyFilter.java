package com.syrorio.shr.util;

import com.syrorio.rt.util.AgiMetaStreamFilter;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.StringMisc;

import java.io.IOException;

/**
 * Excludes the listed properties (compared case-insensitively) from streaming;
 * all other properties of a node are emitted.
 * <p>
 */


public class AgMetaExcludePropertyFilter
    implements AgiMetaStreamFilter
{
  String[] m_propList;
  int m_propLen;

  public AgMetaExcludePropertyFilter(String[] proplist)
  {
    setPropList(proplist);
  }

  public void emitProperties(MetaDataStreamer mds, MetaData meta) throws IOException
  {
    String name;

    int vcount = meta.getValueCount();
    for(int vv = 0; vv < vcount; ++vv)
    {
      name = meta.getName(vv);
      // Check the name against the exclude list.
      for(int cc = 0; cc < m_propLen; ++cc)
      {
        // Found a match, kill the name
        if(name.equalsIgnoreCase(m_propList[cc]))
        {
          name = null;
          break;
        }
      }
      if(name != null)
      {
        // The name is good.
        mds.putProperty(name, meta.getValue(vv));
      }
    }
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
