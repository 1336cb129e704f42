/*
 * Represents one AREA of an image map: it renders as a link-like button and, for server-side maps,
 * decides from its shape and coordinates whether a posted click falls inside. initParams runs when
 * the hotspot is added to its map and parses SHAPE and COORDS into the fields that testHit reads.
 * updateProperties gives script-only areas a placeholder HREF "#", and generateHTML removes it
 * after writing.
 */
package com.syrorio.shr.page;

import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
   ImageHotSpot tag, mirroring the <AREA> tag.
 */ 
public class AgpImageHotSpot extends AgpButton 
{
  static final long serialVersionUID = 1244430547482584592L;

  /** Shape identifier: rectangle */
  public static final int RECT = 1 ;
  /** Shape identifier: circle */
  public static final int CIRCLE = 2 ;
  /** Shape identifier: polygon */
  public static final int POLY = 3 ; 
  
  private transient int m_Shape ; 
  private transient int[] m_Coords ;
  /**
   * Set when updateProperties supplied the placeholder HREF, so generateHTML clears it and the
   * next updateProperties again sees no real HREF.
   */
  private boolean m_setHREF;

  /**
   {@inheritDoc}
   */
  public void generateHTML(String namespace, PrintWriter writer)
    throws IOException, ServletException
  {
    super.generateHTML(namespace, writer);
    if (m_setHREF == true)
    {
      setProperty("HREF", null);
      m_setHREF = false;
    }
  }
  
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public String getPrefix()
  {
    return "HotSpot" ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public String getScriptObjectName(String namespace)
  {
    // For example namespace area1 gives links["area1"].
    return new StringBuffer("links[\"").append(namespace).append("\"]").toString() ;
  }
//------------------------------------------------------------------------------
  /**
   Initializes the parameters.
   */
  public void initParams()
  {
    String shape = getStringProperty("SHAPE") ;
    m_Coords = getIntArrayProperty("COORDS") ;

    if (shape == null || m_Coords == null) 
    {
      m_Shape = 0 ;
      return ;
    }

    if (shape.equalsIgnoreCase("RECT")) 
    {
      m_Shape = RECT ;
      // RECT needs exactly four values, CIRCLE three, and POLY an even count of x,y values; a
      // wrong count sets shape 0, which testHit treats as a miss. An unrecognised shape name
      // leaves m_Shape unchanged.
      if (m_Coords.length != 4)
        m_Shape = 0 ;
    } 
    else
    if (shape.equalsIgnoreCase("CIRCLE")) 
    {
      m_Shape = CIRCLE ;
      if (m_Coords.length != 3)
        m_Shape = 0 ;
    } 
    else
    if (shape.equalsIgnoreCase("POLY")) 
    {
      m_Shape = POLY ;
      if ((m_Coords.length & 1) != 0)
        m_Shape = 0 ;
    }
  }
//------------------------------------------------------------------------------
  public boolean notifyClick(int x, int y) throws AgoServletException
  {
    if (testHit(x,y)) 
    {
      // A hit submits this hotspot's own action, and returning true stops AgpImageMap.notifyClick
      // from testing later areas.
      notifySubmit();
      return true ;
    }
    return false ;
  }
//------------------------------------------------------------------------------
  private boolean testHit(int x, int y)
  {
    switch(m_Shape)
    {
      case RECT:    return testHitRect(x,y); 
      case CIRCLE:  return testHitCircle(x,y); 
      case POLY:    return testHitPoly(x,y); 
    }
    return false;
  }
//------------------------------------------------------------------------------
  private boolean testHitCircle(int x, int y)
  {
    int xd = x - m_Coords[0];
    int yd = y - m_Coords[1];
    int rd = m_Coords[2] ;
    // Only points strictly inside the radius hit; with centre 20,20 and radius 5, the point
    // (23,24) gives 9+16=25, which is not below 25, so it misses.
    if ((xd * xd + yd * yd) < (rd * rd)) 
      return true;
    return false;
  }
//------------------------------------------------------------------------------
  private boolean testHitPoly(int x, int y)
  {
    return false;
  }
//------------------------------------------------------------------------------
  private boolean testHitRect(int x, int y)
  {
    // COORDS are left, top, right, bottom, and the edges are excluded; 10,10,50,50 hits (20,20)
    // but not (10,20).
    if (x > m_Coords[0] && y > m_Coords[1] &&
      x < m_Coords[2] && y < m_Coords[3]) 
    {
      return true ;
    }
    return false ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void updateProperties(String namespace )
  {
    setProperty("NAME", namespace) ;
    String src = (String) getProperty("HREF") ;
    if (src == null || src.length() == 0)
    {
      if ((getProperty("onClick") != null) || 
        (getProperty("onMouseOver") != null) || 
        (getProperty("onMouseOut") != null) )
      {
        // An area that has only script handlers gets HREF "#" so the browser treats it as a link
        // and fires them.
        setProperty("HREF", "#");
        m_setHREF = true;
      }
    }
    else
    {
      AgiHttpServletResponse resp = getPage().getCurrentResponse();
      // A real HREF is passed through encodeURL so the servlet container can append session data.
      setProperty("HREF", ((HttpServletResponse) resp).encodeURL(src));
    }
    super.updateProperties(namespace) ;
  }
//------------------------------------------------------------------------------
}
