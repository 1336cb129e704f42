package com.syrorio.shr.page;

import com.syrorio.rt.util.Misc;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletException;

/**
  Displays a small amount of dynamic HTML embedded in the page.
 */
public class AgpHTMLControl extends AgpControlBase 
{
  /**
   * Holds "" rather than null once set by readExternal or setValue. getValue maps "" back to null,
   * so callers see an empty value as null.
   */
  private transient String m_text;
  // Store current content
  public transient AgpPage m_Content ;
  /**
   * While true, the next loadPage discards m_Content and reparses the value. setValue sets it
   * whenever the text changes.
   */
  transient boolean m_Dirty = true;
  transient boolean m_WriterOpened = false ;
  transient StringWriter m_StringWriter ;
  transient PrintWriter m_PrintWriter ;

  static final long serialVersionUID = 5525686085436133275L;

  /**
   * Defaults are a 300x14 box with the HTML wrapped in a table.
   */
  public AgpHTMLControl()
  {
    setWidth(300) ;
    setHeight(14) ;
    setEmbedHTMLInTable(true) ;
  }
  /**
   Closes the writer and makes the value available through getValue()
   */
  public void closeValueWriter()
  {
    // Does nothing unless openValueWriter was called since the last close.
    if (!m_WriterOpened)
      return ;
      
    m_PrintWriter.close() ;
    try
    {
      m_StringWriter.close() ;
    }
    catch (IOException ex)
    {
    }
    
    // Goes through setValue, so m_Dirty is raised and an event fires only if the written text
    // differs from the current value.
    setValue(m_StringWriter.toString()) ;
    m_WriterOpened = false ;
  }
  /**
   Regenerates the dynamic HTML.
   @param namespace The namespace used.
   @param writer A PrintWriter where the HTML is written.
   */
  public void generateHTML(String namespace, PrintWriter writer) 
  throws IOException, ServletException
  {
    if (!getEnableHTMLGeneration())
      return ;

    // Text still pending in the value writer is copied into the value first, so it appears in this
    // render.
    if (m_WriterOpened)
      closeValueWriter() ;

    // Raw mode writes the stored value as is, with no nested page.
    if (!getEnableHTMLParsing())
    {
      String value = getValue() ;
      // An empty value reads as null, so nothing is written, not even the table wrapper.
      if (value != null)
      {
        boolean table = getEmbedHTMLInTable();
        if ( table )
         writer.write("<TABLE BORDER=0 CELLSPACING=0 CELLPADDING=0><TR><TD>");
        writer.write(value);
        if ( table )
         writer.write("</TD></TR></TABLE>");
      }
      return ;
    }
    // Parsing mode renders the value through a nested AgpPage built from it.
    loadPage() ;
    if (m_Content != null)
      m_Content.generateHTML(namespace, writer);
  }
  /**
   Retrieves the content page of the HTML.
   @return AgpPage The HTML Page.
   */
  public AgpPage getContent() throws ServletException, IOException
  {
    loadPage();
    return m_Content ;
  }
  /**
   Returns whether the HTML content should be embedded in a table.
   @return boolean true if the html should be embedded in a table.
   */
  public boolean getEmbedHTMLInTable()
  {
    return getBoolProperty("$EMBEDINTABLE") ;
  }
  /**
   Returns whether the HTML parsing should be enabled.
   @return boolean true if the html should be parsed.
   */
  public boolean getEnableHTMLParsing()
  {
    // The property holds the inverse: "$RAW" true means parsing is off.
    return !getBoolProperty("$RAW") ;
  }
  /**
   Retrieves height of the control.
   @return height
   */
  public int getHeight()
  {
    return getIntProperty("$HEIGHT") ;
  }
  /**
   {@inheritDoc}
   */
  public String getPrefix()
  {
    return "HTMLControl" ;
  }
  /**
   Returns the value.
   @return The value
   */
  public String getValue()
  {
    // Both "" and null read as null.
    return ("".equals(m_text) ? null : m_text) ;
  }
  /**
   Retrieves width of the control.
   @return width
   */
  public int getWidth()
  {
    return getIntProperty("$WIDTH") ;
  }
  /**
   Loads the html page.
   */
  public void loadPage() throws ServletException, IOException
  {
    if (!getEnableHTMLParsing())
      return ;

    // With no content yet, a rebuild is forced whatever m_Dirty says.
    if (m_Content == null)
      m_Dirty = true ;
    if (m_Dirty)
    {
      AgpPage parentpage = getPage();
      // Get current value
      String value = getValue();
      if (value == null)
        value = "" ;
      // A fresh page on every rebuild; the previous nested page is dropped.
      m_Content = new AgpPage();
      
      try
      {
        m_Content.loadPage(parentpage, value) ;
      }
      catch (Exception ex)
      {
        // m_Dirty stays true on failure, so the next call parses again.
        throw new AgoServletException(ex, 
          PageRsrc.getString(6)) ;
      }
  
      // Requires getPage() to be non-null and to have a current request and response.
      m_Content.notifyPageLoaded(parentpage, 
        parentpage.getCurrentRequest(), parentpage.getCurrentResponse());
      m_Content.setEmbedHTMLInTable(getEmbedHTMLInTable()) ;
      
      m_Dirty = false ;
    }
  }
  /**
   {@inheritDoc}
   */
  @Override
  public final void notifyPageRequestBegin(AgiHttpServletRequest req, 
    AgiHttpServletResponse resp) throws IOException, ServletException
  {
    // A writer left open by an earlier request is abandoned here; its text is never copied into
    // the value.
    m_WriterOpened = false ;
    
    // reload the HTML page
    loadPage() ;
    if (m_Content != null)
      m_Content.notifyPageRequestBegin(req, resp);
  }
  /**
   {@inheritDoc}
   */
  @Override
  public final void notifyPageRequestEnd(AgiHttpServletRequest req, 
    AgiHttpServletResponse resp) throws IOException, ServletException
  {
    if (m_Content != null)
      m_Content.notifyPageRequestEnd(req, resp);
  }
  /**
   {@inheritDoc}
   */
  @Override
  public AgiPageSubmitProcessor notifyPostValue(String name, String value) 
  throws IOException, ServletException
  {
    loadPage() ;
    if (m_Content != null)
      m_Content.notifyPostValue(name, value);
    
    // The control never acts as a submit processor itself; it only forwards posted values to the
    // nested page.
    return null ;
  }
  /**
   {@inheritDoc}
   */
  @Override
  public AgiPageSubmitProcessor notifyPostValues(String name, String[] values)
  throws IOException, ServletException
  {
    loadPage() ;
    if (m_Content != null)
      m_Content.notifyPostValues(name, values);

    return null ;
  }

  /**
   Opens the value writer and allows external classes to set the value.
   @return The PrintWriter the client uses to write HTML output.
  */
  public PrintWriter openValueWriter()
  {
    // Each call starts a new buffer; text in an unclosed earlier buffer is discarded.
    m_StringWriter = new StringWriter() ;
    m_PrintWriter = new PrintWriter(m_StringWriter) ;
    m_WriterOpened = true ;
    return m_PrintWriter ;
  }
  /**
   {@inheritDoc}
   */
  @Override
  public void readExternal(ObjectInput in) 
  throws IOException, ClassNotFoundException
  {
    super.readExternal(in) ;
    // m_text is transient, so after deserialization it is rebuilt from the "$VALUE" property.
    m_text = getStringProperty("$VALUE") ;
    if (m_text == null)
      m_text = "" ;
  }
  /**
   Sets whether the HTML should be embedded in a table.
   @param embed true to embed the HTML in a table.
   */
  public void setEmbedHTMLInTable(boolean embed)
  {
    setBoolProperty("$EMBEDINTABLE", embed) ;
  }
  /**
   Sets whether HTML parsing is enabled.
   @param raw true if html should be parsed.
   */
  public void setEnableHTMLParsing(boolean raw)
  {
    // Despite the name, true enables parsing; the flag is stored inverted as "$RAW".
    setBoolProperty("$RAW",!raw) ;
  }
  /**
   Sets height of the control.
   @param height Height in pixels
   */
  public void setHeight(int height)
  {
    setIntProperty("$HEIGHT", height) ;
  }
  /**
   Sets the value.
   @param value The new value for the display control.
   */
  public void setValue(String value) 
  {
    // Compared through getValue, so changing between null and "" counts as no change and fires no
    // event.
    String oldvalue = getValue();
    if (!Misc.equals(value, oldvalue)) 
    {
      m_text = value == null ? "" : value;
      setStringProperty("$VALUE", m_text);
      // The event carries the value as passed, possibly null, while m_text stores "".
      firePropertyChangeEvent("VALUE", oldvalue, value);
      m_Dirty = true ;
    } 
  }
  /**
   Sets width of the control.
   @param width Width in pixels
   */
  public void setWidth(int width)
  {
    setIntProperty("$WIDTH", width) ;
  }
}
