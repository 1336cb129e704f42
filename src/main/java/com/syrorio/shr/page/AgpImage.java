/*
 * Renders an image button for a page, choosing per request between an IMG tag wrapped in script
 * links and an INPUT of type IMAGE that posts click coordinates. updateProperties encodes the
 * image URLs and picks the tag. When a separate anchor label is attached, it also writes that
 * label, with its swap or script handlers, to the writer captured by generateHTML.
 * notifyPageLoaded links a named AgpImageMap, notifyPostValue stores the posted x and y, and
 * notifySubmit offers them to the map's hotspots before firing the image's own action.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
   Image tag.
 */
public class AgpImage extends AgpButton 
{
  transient int m_X;
  transient int m_Y;
  /**
   * Image map resolved from USEMAP on page load; while it is set the mouse-over features are off
   * and clicks are first offered to its hotspots.
   */
  transient AgpImageMap m_Map ;
  static final long serialVersionUID = 5348748537968861608L;
  /**
   * Separate label that carries the link around the image; setMouseOverAnchor switches its own
   * rendering off so it is only written from updateProperties.
   */
  transient AgpLabel m_anchor = null ;
  /**
   * Writer of the current generateHTML call, kept so updateProperties can render the anchor label
   * into the same output; reset to null when that call ends.
   */
  PrintWriter m_writer ;

  private static final String HTML_PROP_USEMAP = "USEMAP";
  
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void generateHTML(String namespace, PrintWriter writer) 
    throws IOException, ServletException
  {
    // An inline link is written only when some script feature is enabled and no separate anchor
    // label is attached to carry the handlers.
    boolean bCreateAnchor = ((isMouseOverPBEnabled() || 
                              isOnClickEnabled()  ||
                              isMouseOverJEnabled() || 
                              isMouseOutJEnabled() )  && 
       m_anchor == null ) ;

    if (bCreateAnchor)
    {
      // The link submits the page for this namespace; for example namespace img1 gives
      // HREF="javascript:Page.submit('img1');".
      writer.write(new StringBuffer(
                   "<A HREF=\"javascript:Page.submit('").append(namespace).append("');\"").toString());
      if (m_anchor == null)
      {
        if ( isMouseOverPBEnabled() )
        {
          String on_mouseover_img = getMouseOverSrc();
          AgiHttpServletResponse resp = getPage().getCurrentResponse(); 
          // Image swap: mouse-over points the image named by the namespace at the encoded
          // mouse-over URL, and mouse-out restores the encoded SRC; encodeURL lets the servlet
          // container add session data to each URL.
          writer.write(new StringBuffer(" ONMOUSEOVER=\"document.images['").
                         append(namespace).append("'].src='").
                         append(((HttpServletResponse) resp).encodeURL(on_mouseover_img)).append("';\"").toString());
          writer.write(new StringBuffer(" ONMOUSEOUT=\"document.images['").
                                 append(namespace).append("'].src='").
                                 append(((HttpServletResponse) resp).encodeURL(getSrc())).append("';\"").toString());
        }
        // Script handlers move onto the link only when the swap is off, because the swap already
        // uses both events. Removing the property keeps the IMG tag written by super.generateHTML
        // from carrying the same handler.
        if ( isMouseOverJEnabled() && isMouseOverPBEnabled() == false )
        {
          writer.write(new StringBuffer(" onMouseOver=\"").
                                 append(getStringProperty("onMouseOver")).append("\"").toString());
          removeProperty("onMouseOver");
        }
        if (isMouseOutJEnabled() && isMouseOverPBEnabled() == false)
        {
          writer.write(new StringBuffer(" onMouseOut=\"").
                                 append(getStringProperty("onMouseOut")).append("\"").toString());
          removeProperty("onMouseOut");
        }
        if (isOnClickEnabled())
        {
          writer.write(new StringBuffer(" onClick=\"").
                                 append(getStringProperty("onClick")).append("\"").toString());
          removeProperty("onClick");
        }
      }
      writer.write(">") ;
    }  
    else
      m_writer = writer;
    // When no inline link was written, m_writer holds this writer while the tag is generated, so
    // an attached anchor label can be written to the same output.
    super.generateHTML(namespace, writer);
    if (bCreateAnchor)
      writer.write("</A>") ;
    m_writer = null;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void generateScriptInitializers(String namespace, Writer writer)
    throws IOException
  {
  }
//------------------------------------------------------------------------------
  /**
   Retrieves the alignment of the image.
   @return String Alignment of the image.
   */
  public String getAlign()
  {
    return getStringProperty("ALIGN") ;
  }
//------------------------------------------------------------------------------
  /**
   Retrieves the border of the image.
   @return int border thickness in pixels.
   */
  public int getBorder()
  {
    return getIntProperty("BORDER") ;
  }
//------------------------------------------------------------------------------
  public String getMouseOverSrc()
  {
    return getStringProperty("$MOUSEOVERSRC");
  }
//------------------------------------------------------------------------------
  public String getOnClick()
  {
    return getStringProperty("onClick") ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public String getPrefix()
  {
    return "Image" ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public String getScriptObjectName(String namespace)
  {
    AgoEditBuffer eb = new AgoEditBuffer(32);
    // Names the browser's script object for the image; for example namespace img1 gives
    // images["img1"].
    eb.reset("images[\"") ;
    eb.append(namespace) ;
    eb.append("\"]") ;
    return eb.toString() ;
  }
//------------------------------------------------------------------------------
  /**
   Retrieves the source URL of this image.
   @return String The url of the image.
   */
  public String getSrc()
  {
    return getStringProperty("SRC") ;
  }
//------------------------------------------------------------------------------
  private boolean isImageMapEnabled()
  {
    return getProperty(HTML_PROP_USEMAP) != null ;
  }
//------------------------------------------------------------------------------
  public boolean isMouseOutJEnabled()
  {
    String jmouseout = getStringProperty("onMouseOut");
    // The handler must be non-empty, the page must accept ECMAScript and generate script, and no
    // image map may be linked.
    return (StringMisc.isEmpty(jmouseout) == false) && 
              getPage().isECMAScriptCompatible() && 
              getPage().getEnableGenerateScript() && 
              m_Map == null ; 
  }
//------------------------------------------------------------------------------
  public boolean isMouseOverJEnabled()
  {
    String jmouseover = getStringProperty("onMouseOver");
    return (StringMisc.isEmpty(jmouseover) == false) && 
              getPage().isECMAScriptCompatible() && 
              getPage().getEnableGenerateScript() && 
              m_Map == null ; 
  }
//------------------------------------------------------------------------------
  public boolean isMouseOverPBEnabled()
  {
    boolean bRet = false;
    String on_mouseover_img = getMouseOverSrc(); 
    // The swap needs a non-empty mouse-over URL, ECMAScript support, script generation and no
    // linked image map.
    bRet = (StringMisc.isEmpty(on_mouseover_img) == false) && 
              getPage().isECMAScriptCompatible() && 
              getPage().getEnableGenerateScript() && 
              m_Map == null ; 
    return bRet;
  }
//------------------------------------------------------------------------------
  public boolean isOnClickEnabled()
  {
    String on_click = getOnClick();
    // Unlike the mouse handlers, onClick stays enabled when an image map is linked.
    return (StringMisc.isEmpty(on_click) == false) &&  
            getPage().isECMAScriptCompatible() && 
            getPage().getEnableGenerateScript() ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public int notifyPageLoaded(AgpPage parentpage, 
    AgiHttpServletRequest req, AgiHttpServletResponse resp) 
    throws IOException, ServletException
  {
    int iRet = super.notifyPageLoaded(parentpage, req, resp);
    String mapname = getStringProperty(HTML_PROP_USEMAP);
    if (mapname != null)
    {
      // A leading '#' is dropped, so USEMAP "#nav" looks up the map named nav.
      if (mapname.charAt(0) == '#')
        mapname = mapname.substring(1) ;
      m_Map = m_Page.getImageMapByName(mapname) ;
      // USEMAP is removed here; updateProperties sets it again, in namespaced form, only for a
      // client-side map.
      removeProperty(HTML_PROP_USEMAP) ;
    }
    return iRet;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public AgiPageSubmitProcessor notifyPostValue(String name, String value) 
  {
    if (name == null)
      return null ;

    // An empty value still returns this control as the submit processor without changing a
    // coordinate.
    if (value.equals(""))
      return this ;

    // An INPUT of type IMAGE posts the click as name.x and name.y; for example img1.x=12 and
    // img1.y=30 leave m_X=12 and m_Y=30, and only the y field returns this control as the
    // processor.
    if (name.endsWith(".y"))
    {
      m_Y = Integer.parseInt(value) ;
      return this ;
    }

    if (name.endsWith(".x"))
    {
      m_X = Integer.parseInt( value );
      return null ;
    }

    return null ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void notifySubmit() throws AgoServletException
  {
    // With no map, or when no hotspot claims the point, the image fires its own action; a
    // rectangle hotspot 10,10,50,50 claims (20,20), so the image event is skipped.
    if (m_Map == null || m_Map.notifyClick(m_X, m_Y) == false)
      firePageActionEvent();
  }
//------------------------------------------------------------------------------
  /**
   this method returns true if any javascript properties are defined like onClick
   @return boolean true if image has any javascript
   */
  public boolean pageHasJavascript()
  { 
    // Any of these five handlers counts as script whatever the page settings are; onAbort alone
    // counts only when the page accepts ECMAScript and generates script.
    if (getStringProperty("onClick") == null &&
        getStringProperty("onMouseOver") == null &&
        getStringProperty("onMouseOut") == null &&
        getStringProperty("onLoad") == null &&
        getStringProperty("onError") == null)
        {
          if (getStringProperty("onAbort") == null)
            return false;
          else
          if ( getPage().isECMAScriptCompatible() == false ||
                getPage().getEnableGenerateScript() == false)
            return false;  
        }
    return true;
  }
//------------------------------------------------------------------------------
  /**
   Sets the alignment of the image.
   @param align Alignment of the image.
   */
  public void setAlign(String align)
  {
    setStringProperty("ALIGN", align) ;
  }
//------------------------------------------------------------------------------
  /**
   Sets the border of the image.
   @param border Thickness of the border.
   */
  public void setBorder(int border)
  {
    setIntProperty("BORDER", border) ;
  }
//------------------------------------------------------------------------------
  void setMouseOverAnchor(AgpLabel anchor)
  {
    m_anchor = anchor;
    // Disabling the label keeps it out of the normal page output; updateProperties enables it just
    // long enough to write it.
    if (m_anchor != null)
      m_anchor.setEnableHTMLGeneration(false);
  }
//------------------------------------------------------------------------------
  public void setMouseOverSrc(String mouseoversrc)
  {
    setProperty("$MOUSEOVERSRC", mouseoversrc) ;
  }
//------------------------------------------------------------------------------
  /**
   Sets the source url.
   @param src URL to use.
   */
  public void setSrc(String src)
  {
    setStringProperty("SRC", src) ;
  }
//------------------------------------------------------------------------------
  /**
   {@inheritDoc}
   */
  public void updateProperties(String namespace)
  {
    AgiHttpServletResponse resp = getPage().getCurrentResponse();
    String src = (String) getProperty("SRC") ;
    // A missing or empty SRC is left as it is; otherwise the stored value is replaced with its
    // encodeURL form.
    if (src != null && src.length() > 0)
      setProperty("SRC",((HttpServletResponse) resp).encodeURL(src)) ;

//-----------------------------------------------------------------------
// On MouseOver/out modify the image.
//-----------------------------------------------------------------------
    src = (String) getProperty("$MOUSEOVERSRC") ;
    if (src != null && src.length() > 0 )
      setProperty("$MOUSEOVERSRC",((HttpServletResponse) resp).encodeURL(src)) ;

//-----------------------------------------------------------------------
// If the image is going to support onMouseOver or onMouseOut, 
// set the tag type to IMG inside the submit tag. Otherwise, show up as INPUT
//-----------------------------------------------------------------------
    if (isMouseOverPBEnabled() ||  
        (m_Map != null && m_Map.isClientSideMap()) ||
        pageHasJavascript())
          setTagName("IMG");
//-----------------------------------------------------------------------
// Else if we are not using a client side map, we should then set the image as an input.
//-----------------------------------------------------------------------
    else
    {
      setTagName("INPUT");
      setProperty("TYPE", "IMAGE");
    }
    // NAME equals the namespace, which the swap scripts use as the document.images key and which
    // prefixes the posted .x and .y fields.
    setProperty("NAME",namespace);

    // With a separate label the swap handlers go on the label; for namespace img1 its ONMOUSEOVER
    // becomes document.images['img1'].src='<mouse-over URL>';.
    if (isMouseOverPBEnabled() && m_anchor != null)
    {
      setTagName("IMG");
      AgoEditBuffer eb = new AgoEditBuffer("document.images['");
      eb.append(namespace) ;
      eb.append("'].src='");
      eb.append(getMouseOverSrc()) ;
      eb.append("';");
      m_anchor.setProperty("ONMOUSEOVER", eb.toString());
      eb.reset("document.images['");
      eb.append(namespace) ;
      eb.append("'].src='");
      eb.append(getSrc()) ;
      eb.append("';");
      m_anchor.setProperty("ONMOUSEOUT", eb.toString());
      
      String href = m_anchor.getLinkTarget();
      // A label with no link target of its own becomes an expression link that submits the page,
      // as the inline link does.
      if (href == null)
      {
        eb.reset("javascript:Page.submit('");
        eb.append(namespace) ;
        eb.append("');");
        m_anchor.setType(AgpLabel.LABELTYPE_EXPRESSION_LINK);
        m_anchor.setLinkTarget(eb.toString());
      }
    }
    else if (isMouseOverJEnabled() && isMouseOverPBEnabled() == false &&
                m_anchor != null)
    {
      // Because this is an else-if chain, when both script handlers are set only onMouseOver is
      // moved to the label in this call.
      m_anchor.setProperty("onMouseOver", getStringProperty("onMouseOver"));
      removeProperty("onMouseOver");
    }
    else if (isMouseOutJEnabled() && isMouseOverPBEnabled() == false &&
                m_anchor != null)
    {
      m_anchor.setProperty("onMouseOut", getStringProperty("onMouseOut"));
      removeProperty("onMouseOut");
    }
    else if (m_anchor != null)
    {
      // With no swap and no handler moved, swap handlers set on the label by an earlier call are
      // cleared.
      m_anchor.removeProperty("ONMOUSEOVER");
      m_anchor.removeProperty("ONMOUSEOUT");
    }
    if (m_anchor != null)
    {
      // generateHTML sets m_writer whenever a label is attached, since an attached label rules out
      // the inline link; the label is enabled only around this write.
      m_anchor.setEnableHTMLGeneration(true);
      m_anchor.generateHTML(namespace,m_writer);
      m_anchor.setEnableHTMLGeneration(false);
    }
      
    if (m_Map != null && m_Map.isClientSideMap() && 
        m_Map.m_mapname != null && m_Map.m_mapname.length() > 0)
    {
      // USEMAP points at the map's NAME, which AgpImageMap.updateProperties rewrites to the
      // namespaced form; a server-side or unnamed map gets no USEMAP, so the click is posted
      // instead.
      setProperty(HTML_PROP_USEMAP, "#" + m_Map.getStringProperty("NAME"));
    }
    else
      removeProperty(HTML_PROP_USEMAP) ;
  }
}
