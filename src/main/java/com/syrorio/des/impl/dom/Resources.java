/*
 * Looks up this package's message strings by numeric id through one lazily created resource
 * manager.
 */
package com.syrorio.des.impl.dom;

import com.syrorio.rt.util.AgoRsrcMgr;

public class Resources {
  private static AgoRsrcMgr m_IC;
  /**
   * Synchronized so that concurrent first calls build only a single manager.
   */
  public static synchronized AgoRsrcMgr getIC(){
    if (m_IC==null){
      m_IC = new AgoRsrcMgr("com/syrorio/des/impl/dom/","Resources%1.123");
    }
    return m_IC;
  }
  public static final int 
  ERR_PARSER_OFFLINE = 0;
  
  public static String getString(int id)
  { return getIC().getString(id);  }

}
