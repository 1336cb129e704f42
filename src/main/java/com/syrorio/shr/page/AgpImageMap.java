/*
 * Models an HTML MAP block whose hotspots either render for the browser or stay on the server to
 * resolve posted image clicks. The map's HTML flag is shadowed in m_EnableHTML. updateProperties
 * pushes the effective flag to the map, every area and the end tag, so output is on only for a
 * client-side map. isClientSideMap works out client- or server-side lazily, and generateHTML
 * resets that result after each render. notifyClick asks each area in insertion order, and the
 * first hit wins.
 */
package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletException;

/**
   Image map tag <MAP> ... </MAP>.
 */ 
public class AgpImageMap extends AgpTag 
{
  public Vector m_Areas = new Vector() ;
  public AgpTag m_EndTag ;
  private static final int MAP_UNKNOWN = 0 ;
  private static final int MAP_CLIENTSIDE = 1 ;
  private static final int MAP_SERVERSIDE = 2 ;

  private transient int m_MapType = MAP_UNKNOWN ;
  transient String m_mapname;
  /**
   * Shadow of the HTML flag: getEnableHTMLGeneration and setEnableHTMLGeneration read and write
   * only this field, while the inherited flag holds what updateProperties last applied.
   */
  private transient boolean m_EnableHTML;
  private void _setEnableHTMLGeneration(boolean flag) 
  {
    // The flag is pushed only when it changes, to the map, each area and the end tag; addEndTag
    // must have run first because m_EndTag is dereferenced here.
    if (super.getEnableHTMLGeneration() != flag)
    {
      super.setEnableHTMLGeneration(flag);
      int n = m_Areas.size() ;
      for (int i = 0; i < n; ++i) 
      {
        AgpImageHotSpot area = (AgpImageHotSpot) m_Areas.elementAt(i) ;
        area.setEnableHTMLGeneration(flag) ;
      }
      m_EndTag.setEnableHTMLGeneration(flag);
    }
  }
//------------------------------------------------------------------------------
  /**
   Add a imagehotspot to this map.
   @param area AgpImageHotSpot object.
  */
  public void addArea(AgpImageHotSpot area)
  {
    m_Areas.addElement(area) ;
    // Shape and coordinates are parsed at this point, so an area's SHAPE and COORDS must already
    // be set when it is added.
    area.initParams() ;
  }
//------------------------------------------------------------------------------
  /**
   Adds the end tag to this map.
   @param endtag Tag to end the map.
  */
  public void addEndTag(AgpTag endtag)
  {
    m_EndTag = endtag ;
  }
//------------------------------------------------------------------------------
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void generateHTML(String namespace, PrintWriter writer) 
    throws IOException, ServletException
  {
    if (isClientSideMap()) 
    {
      super.generateHTML(namespace, writer);
    }
    // The type is forgotten after each render, so the next isClientSideMap call checks the areas
    // again.
    m_MapType = MAP_UNKNOWN ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public boolean getEnableHTMLGeneration() 
  {
    return m_EnableHTML;
  }

//------------------------------------------------------------------------------
  boolean isClientSideMap()
  {
    if (m_MapType == MAP_UNKNOWN) 
    {
      int n = m_Areas.size() ;
      // A map with no areas counts as client-side. Otherwise it is server-side unless some area
      // has HREF, onClick, onMouseOver or onMouseOut; for example, three areas where only the
      // second has an HREF make the map client-side.
      if (n == 0)
        m_MapType = MAP_CLIENTSIDE ;
      else
        m_MapType = MAP_SERVERSIDE ;
      for (int i = 0; i < n; ++i) 
      {
        AgpImageHotSpot area = (AgpImageHotSpot) m_Areas.elementAt(i) ;
        if ((area.getProperty("HREF") != null)  ||
            (area.getProperty("onClick") != null) || 
            (area.getProperty("onMouseOver") != null) || 
            (area.getProperty("onMouseOut") != null)) 
        {
          m_MapType= MAP_CLIENTSIDE;
          break ;
        }
      }
    }
    return m_MapType == MAP_CLIENTSIDE ;
  }
//------------------------------------------------------------------------------
  /**
   Notifies the <MAP> of a hotspot click.
   @param x x position of the click.
   @param y y position of the click.
   @return boolean true if click is handled within this map.
   */
  public boolean notifyClick(int x, int y) throws AgoServletException
  {
    int n = m_Areas.size() ;
    for (int i = 0; i < n; ++i) 
    {
      AgpImageHotSpot area = (AgpImageHotSpot) m_Areas.elementAt(i) ;
      if (area.notifyClick(x,y))
        return true ;
    }
    return false ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public int notifyPageLoaded(AgpPage parentpage, 
    AgiHttpServletRequest req, AgiHttpServletResponse resp)
    throws IOException, ServletException
  {
    int iRet = super.notifyPageLoaded(parentpage, req, resp) ;
    // The map name is captured before updateProperties rewrites NAME with the namespace prefix;
    // AgpImage checks this field before it sets USEMAP.
    m_mapname = getStringProperty("NAME");
    // The inherited flag becomes the starting value of the shadow.
    m_EnableHTML = super.getEnableHTMLGeneration();
    return iRet;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void setEnableHTMLGeneration(boolean flag) 
  {
    m_EnableHTML = flag ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void updateProperties(String namespace)
  {
    super.updateProperties(namespace) ;
    // NAME becomes the namespace followed by the captured name, so p1. and nav give p1.nav;
    // String.valueOf turns a null namespace into "null".
    setProperty("NAME", new StringBuffer(String.valueOf(namespace)).
                                   append(m_mapname).toString());
    // The condition reduces to this: output is on only when the shadow flag is set and the map is
    // client-side, so a server-side map stays hidden even when enabled.
    if ((m_EnableHTML == true && isClientSideMap() == false) || m_EnableHTML == false)
      _setEnableHTMLGeneration(false);
    else
      _setEnableHTMLGeneration(true);
  }
//------------------------------------------------------------------------------
}
