/*
 * Builds a page's element list from HTML source by acting as the scanner's callback: parseHTML
 * resets per-scan state and starts the scan, and the scanner then calls onChar and onTag.
 * Characters, and tags that processTag does not claim, are merged into AgpText elements that hold
 * source positions. Claimed tags become controls or tag objects appended to the shared element
 * list. m_BlockStack tracks open tables, cells and lists, so each one records the element-list
 * indices where it starts and ends and receives its children. Body and head tags are also kept in
 * fields for the getters.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.html.HTMLScanner;
import com.syrorio.rt.html.HTMLScannerListener;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.CharBuffer;

import java.net.URL;
import java.util.Vector;

/**
 * The page loader represents an HTMLScannerListener which controls the
 * iteration over the textual elements in an HTML document while loading it.
 */
public class AgpPageLoader implements HTMLScannerListener
{
 /** current loaded page */
  private AgpPage m_Page;

 /** elements list */
  private Vector m_Elements;

 /** control stack */
  private Vector m_BlockStack = new Vector();

 /** HTML scanner */
  private HTMLScanner m_Scanner;

 /** current text control */
  private AgpText m_CurrentText;

 /** define if the loader is buffering text */
  private boolean m_BufferingText = false;

 /** internal buffer */
  private CharBuffer m_TextBuffer = new CharBuffer();

 /** head tag */
  private AgpTag m_HeadTag;

 /** head end tag */
  private AgpTag m_HeadEndTag;

 /** body tag */
  private AgpTag m_BodyTag;

 /** body end tag */
  private AgpTag m_BodyEndTag;

 /** retains the current object tag to map to &lt;PARAM&gt; */
  private AgpObject m_ObjectTag;

 /** latest image map control */
  private AgpImageMap m_CurrentImageMap;
  /**
   * Label opened by the latest anchor start and cleared at anchor end; images with a mouse-over
   * source are linked to it, and outside any anchor they get null.
   */
  private AgpLabel m_currentAnchor;
  
  private void addControlToScope(AgiPageControl control)
  {
    // Every control lands in the flat element list. It is also attached to the innermost open
    // block, unless that block is a container, which takes children only through its blocks and
    // groups.
    m_Elements.addElement(control);
    if (m_BlockStack.size() > 0)
    {
      AgpBlock scope = (AgpBlock)m_BlockStack.lastElement();
      if (!(scope instanceof AgpContainer))
        scope.addControl(control);
    }
  }

  /** True when the innermost open block is a list or one of its items. */
  private boolean inSummaryList()
  {
    return m_BlockStack.size() > 0 && (m_BlockStack.lastElement() instanceof AgpSummaryList
        || m_BlockStack.lastElement() instanceof AgpSummaryListItem);
  }

  private void copyCurrentTag(AgpTag tag)
  {
    // Reads the tag the scanner is currently on, so this is only meaningful during onTag; names
    // and values are copied as strings before loadProperties lets the tag interpret them.
    tag.setTagName(m_Scanner.getTagName().toString());
    int numprops = m_Scanner.getPropertyCount();
    for (int i=0;i<numprops;i++)
    {
      String prop = m_Scanner.getPropertyName(i).toString();
      String value = m_Scanner.getPropertyValue(i).toString();
      tag.setProperty(prop,value);
    }
    tag.loadProperties();
  }

  public AgpTag getBodyEndTag()
  {
    return m_BodyEndTag;
  }

  public AgpTag getBodyTag()
  {
    return m_BodyTag;
  }

  public AgpTag getHeadEndTag()
  {
    return m_HeadEndTag;
  }

  public AgpTag getHeadTag()
  {
    return m_HeadTag;
  }

/////////////////////////////////////////////////////////////////////////////
// Invoked during a scan operation when a character is parsed from the
// HTML text.
/////////////////////////////////////////////////////////////////////////////
  public void onChar(HTMLScanner scanner,int beginpos,int endpos,char c)
  {
    // While buffering, characters are collected in m_TextBuffer instead of becoming page text.
    if (m_BufferingText)
    {
      m_TextBuffer.write(c);
      return;
    }
    // Consecutive characters extend one text element by source position; a claimed tag resets it,
    // so text after a control starts a new element.
    if (m_CurrentText == null)
    {
      m_CurrentText = new AgpText();
      m_CurrentText.setPage(m_Page);
      m_Elements.addElement(m_CurrentText);
    }
    m_CurrentText.addEntity(beginpos,endpos);
  }

  public void onTag(HTMLScanner scanner,int beginpos,int endpos,int tagcode)
  throws AgoApiException
  {
   // handle special tags carrying the $AG property as user script
    if (tagcode == 7005)
    {
      CharBuffer userscript = (CharBuffer)scanner.getProperty("$AG");
      if (userscript != null)
      {
        // A tag with code 7005 that carries $AG is stored as the page's user script by its source
        // range and is not added to the element list.
        m_Page.setUserScript(scanner.getEntityBeginPos(),scanner.getEntityEndPos());
        m_CurrentText = null;
        return;
      }
    }
// define if tag is supported or treated as text
    if (processTag(tagcode))
      m_CurrentText = null;
    else
    {
      // Unclaimed tags are kept verbatim: their source range joins the current text run, so they
      // pass through as raw HTML.
      if (m_CurrentText == null)
      {
        m_CurrentText = new AgpText();
        m_CurrentText.setPage(m_Page);
        m_Elements.addElement(m_CurrentText);
      }
      m_CurrentText.addEntity(beginpos,endpos);
    }
  }

  public boolean parseHTML(AgpPage page,CharBuffer src,Vector defaultelements)
  throws AgoApiException
  {
    // The callbacks read m_Page, m_Elements and m_Scanner, so these must be set before scanning;
    // defaultelements is filled in place.
    m_Page = page;
    m_Elements = defaultelements;
    m_CurrentText = null;
    m_Scanner = new HTMLScanner();
    m_BodyTag = null;
    m_BodyEndTag = null;
    m_ObjectTag = null;
    m_currentAnchor=null;
    return m_Scanner.scanHTML(src,this);
  }

  public boolean processTag(int tagcode)
  throws AgoApiException
  {
    CharBuffer buf;
    boolean programmable = false;
    String control_name = null;
    String class_name = null;
    String custom_tag_name = null;
    // $PROGRAMMABLE counts by presence only. $NAME names a page control, $CLASS selects a special
    // control kind and _NAME names a custom tag.
    buf = (CharBuffer)m_Scanner.getProperty("$PROGRAMMABLE");
    if (buf != null)
      programmable = true; 
    buf = (CharBuffer)m_Scanner.getProperty("$NAME");
    if (buf != null)
      control_name = buf.toString();
    buf = (CharBuffer)m_Scanner.getProperty("$CLASS");
    if (buf != null)
      class_name = buf.toString();
    buf = (CharBuffer)m_Scanner.getProperty("_NAME");
    if (buf != null)
      custom_tag_name = buf.toString();
    AgpBlock scope = null;
    if (m_BlockStack.size() > 0)
      scope = (AgpBlock)m_BlockStack.lastElement();

 // IMPORTANT: the $class should have priority over the tag!

    if (class_name != null)
    {
      switch (tagcode)
      {

   // TABLE & VIEW

        case 6009: // table start
        {
          AgpContainer container;
          AgiPageControl control;
          // A programmable, named table reuses the page's control of that name, which must be a
          // container; otherwise $CLASS picks the kind, and any unlisted class gives a plain
          // table.
          if (programmable && control_name != null)
            control = m_Page.getControl(control_name);
          else
            control = null;
          if (control == null)
          {
            if (class_name.equalsIgnoreCase("VIEW"))
              control = new AgpViewPanel();
            else if (class_name.equalsIgnoreCase("TABPANEL"))
              control = new AgpTabPanel();
            else if (class_name.equalsIgnoreCase("LAYOUT"))
              control = new AgpLayoutPanel();
            else 
              control = new AgpTable();
          }
          container = (AgpContainer)control;
          copyCurrentTag(container);
          // The begin index is the slot the container is about to take, e.g. 10 when the list
          // holds 10 elements. The end index set at the matching end tag is where its end tag
          // goes, so the range between them covers its content.
          container.m_BeginIndex = m_Elements.size();
          m_Elements.addElement(container);
          m_BlockStack.addElement(container);
        }
        return true;

        case 6010: // table end
        {
          if (scope == null)
            return false;
          AgpContainer container = (AgpContainer)scope;
          container.m_EndIndex = m_Elements.size();
          // Pops the container and appends a copy of its end tag for output.
          m_BlockStack.removeElementAt(m_BlockStack.size()-1);
          AgpTag endtag = new AgpTag();
          copyCurrentTag(endtag);
          m_Elements.addElement(endtag);
        }
        return true;

   // TR & VIEW

        case 6021: // row start
        {
          // A row start only opens a new group in the enclosing container; row ends are claimed
          // with no effect so they do not leak into text.
          if (!(scope instanceof AgpContainer))
            return false;
          AgpContainer container = (AgpContainer)scope;
          container.addGroup();
        }
        return true;

        case 6022: // row end
        return true;

        case 6013: // cell start
        case 6017:
        {
          // Cells become blocks, reusing a programmable named page control when one exists, and
          // are pushed so the controls inside attach to them.
          if (scope == null)
            return false;
          AgpBlock block;
          if (programmable && control_name != null)
            block = (AgpBlock)m_Page.getControl(control_name);
          else
            block = null;
          if (block == null)
            block = new AgpBlock();
          copyCurrentTag(block);
          block.m_BeginIndex = m_Elements.size();
          m_Elements.addElement(block);
          m_BlockStack.addElement(block);
          AgpContainer container = (AgpContainer)scope;
          container.addBlock(block); // as a new group
        }
        return true;

        case 6014: // cell end
        case 6018:
        {
          if (scope == null)
            return false;
          if (scope instanceof AgpContainer)
           //this happens when in a <TD> sits a <VIEW>
            return false;
          else
          {
            AgpBlock block = scope;
            // Closes the cell: records where its end tag goes, pops it, then appends that end tag.
            block.m_EndIndex = m_Elements.size();
            m_BlockStack.removeElementAt(m_BlockStack.size()-1);
            AgpTag endtag = new AgpTag();
            copyCurrentTag(endtag);
            m_Elements.addElement(endtag);
          }
        }
        return true;

   // IMAGESET

        case 4005:
          // Only the IMAGESET class is special here; any other class breaks out to the ordinary
          // image handling in the second switch.
          if (class_name.equalsIgnoreCase("IMAGESET"))
          {
            AgpButtonImage imgbutton = new AgpButtonImage();
            copyCurrentTag(imgbutton);
            addControlToScope(imgbutton);
            return true;
          }
          break;

   // PRESENTATION 

        case 7015:
          if (class_name.equalsIgnoreCase("SUBPAGE"))
          {
            // A subpage needs a non-empty SRC; without one the tag stays text.
            buf = (CharBuffer)m_Scanner.getProperty("SRC");
            if (buf == null)
              return false;
            String src = buf.toString();
            // API errors propagate; any other failure, such as a malformed URL, leaves the tag as
            // plain text.
            try
            {
              String subpage_path;
              if (src.length() == 0)
                return false;
              // A bare name is resolved under the current database's pages path: src home becomes
              // slash, database, slash, pages path, home. A leading slash means the path itself.
              // Anything else is parsed as a URL and rebuilt from the second and third parts of
              // its split.
              if (src.indexOf('/') == -1)
              {
               // singlebase mode     /<database>/<folder><page>
                subpage_path = new StringBuffer("/").append(m_Page.getDatabase()).append("/")
                                                 .append(AGC.getPagesPath())
                                                 .append(src).toString();
              }
              else if (src.charAt(0) == '/')
               // in this case the source is used as filename
                subpage_path = src;
              else // multibase mode, source is a full URL
              {
                String[] ret = AgoURLHelper.splitWebbaseURL(new URL(src));
                subpage_path = new StringBuffer("/").append(ret[1]).append("/")
                                                 .append(ret[2]).toString();
              }
              AgpPage subpage = m_Page.getPageManager().newSubPage(subpage_path);
              if (subpage != null)
                m_Elements.addElement(subpage);
              subpage.m_Name = control_name;
              // Presence of $EMBEDINTABLE embeds the subpage in a table, and presence of $HIDDEN
              // turns off its HTML generation; the subpage is registered under $NAME.
              subpage.setEmbedHTMLInTable(m_Scanner.getProperty("$EMBEDINTABLE") != null);
              subpage.setEnableHTMLGeneration(m_Scanner.getProperty("$HIDDEN") == null);
              m_Page.setControl(control_name,subpage);
            }
            catch(AgoApiException api_re)
            { throw api_re; }
            catch(Exception e1)
            { return false; }
            return true;
          }
          else if (class_name.equalsIgnoreCase("PRESENTATION"))
          {
            // A presentation joins the current scope and is registered on the page only when it
            // has a $NAME.
            AgpPresentation presentation = new AgpPresentation();
            copyCurrentTag(presentation);
            addControlToScope(presentation);
            if (control_name != null)
              m_Page.setControl(control_name,presentation);
            return true;
          }
        // Other classes under this tag code stay text.
        return false;
      }
    }
    // Reached when no class is given or the class branch did not claim the tag.
    switch (tagcode)
    {
      case 1003: // anchor start
        // The label stays current until its end tag, so images inside can link to it.
        m_currentAnchor		 = new AgpLabel();
        copyCurrentTag(m_currentAnchor);
        addControlToScope(m_currentAnchor);
      return true;
      case 1004: // anchor end
      	// The label reads its collected properties once the anchor closes; the end tag is added
      	// even when no anchor is open.
      	if(m_currentAnchor!=null)
      		m_currentAnchor.initFromProperties();
      	m_currentAnchor=null;
         AgpTag anchorend = new AgpTag();
         copyCurrentTag(anchorend);
         addControlToScope(anchorend);
      return true;
      // Body and head tags and their end tags go only into the flat list, never into a block, and
      // are kept for the getters.
      case 5: // body start
         AgpTag body = new AgpTag();
         copyCurrentTag(body);
         m_Elements.addElement(body);
         m_BodyTag = body;
      return true;

      case 6: // body end
        AgpTag bodyend = new AgpTag();
        copyCurrentTag(bodyend);
        m_Elements.addElement(bodyend);
        m_BodyEndTag = bodyend;
      return true;

      case 7: // head start
        AgpTag head = new AgpTag();
        copyCurrentTag(head);
        m_Elements.addElement(head);
        m_HeadTag = head;
      return true;

      case 8: // head end
        AgpTag headend = new AgpTag();
        copyCurrentTag(headend);
        m_Elements.addElement(headend);
        m_HeadEndTag = headend;
      return true;

    // UL

      case 3019:
      {
        // A list opened while an item is innermost first closes that item with a bare end tag and
        // nests under the item's enclosing list. Directly inside a list it nests there; elsewhere
        // it is top-level with no parent.
        AgpSummaryList parent_list = null;
        if (m_BlockStack.size() > 0)
        {
          scope = (AgpBlock)m_BlockStack.lastElement();
          if (scope instanceof AgpSummaryListItem)
          {
            scope.m_EndIndex = m_Elements.size();
            m_BlockStack.removeElementAt(m_BlockStack.size()-1);
            AgpTag endtag = new AgpTag();
            m_Elements.addElement(endtag);
            parent_list = (AgpSummaryList)m_BlockStack.lastElement();
          }
          else if (scope instanceof AgpSummaryList)
            parent_list = (AgpSummaryList)scope;
        }
        AgpContainer list = new AgpSummaryList();
        copyCurrentTag(list);
        list.m_BeginIndex = m_Elements.size();
        m_Elements.addElement(list);
        m_BlockStack.addElement(list);
        if (parent_list != null)
          parent_list.addBlock(list); // as a new group
      }
      return true;

    // /UL
      case 3020:
      {
        // A list end outside any list stays text; inside one it closes an open item first and then
        // the list, each followed by a bare end tag.
        if (!inSummaryList())
          return false;
        if (m_BlockStack.size() > 0)
        {
          scope = (AgpBlock)m_BlockStack.lastElement();
          if (scope instanceof AgpSummaryListItem)
          {
            scope.m_EndIndex = m_Elements.size();
            m_BlockStack.removeElementAt(m_BlockStack.size()-1);
            AgpTag endtag = new AgpTag();
            m_Elements.addElement(endtag);
          }
        }
        AgpContainer list = (AgpContainer)m_BlockStack.lastElement();
        list.m_EndIndex = m_Elements.size();
        m_BlockStack.removeElementAt(m_BlockStack.size()-1);
        AgpTag endtag = new AgpTag();
        m_Elements.addElement(endtag);
      }
      return true;

    // list item
      case 3021:
      {
        // An item start outside a list stays text. An open previous item is closed first, so with
        // two item tags in a row the second ends the first.
        if (!inSummaryList())
          return false;
        if (m_BlockStack.size() > 0)
        {
          scope = (AgpBlock)m_BlockStack.lastElement();
          if (!(scope instanceof AgpContainer))
          {
            scope.m_EndIndex = m_Elements.size();
            m_BlockStack.removeElementAt(m_BlockStack.size()-1);
            AgpTag endtag = new AgpTag();
            m_Elements.addElement(endtag);
          }
        }
        AgpContainer list = (AgpContainer)m_BlockStack.lastElement();
        AgpBlock item = new AgpSummaryListItem();
        copyCurrentTag(item);
        item.m_BeginIndex = m_Elements.size();
        m_Elements.addElement(item);
        m_BlockStack.addElement(item);
        list.addBlock(item); // as a new group
      }
      return true;

      case 4003: // image map area
       // An area is claimed only with a $NAME and an open map; the page must already hold a
       // hotspot control of that name, which is refreshed from the tag and added to the map.
       if (control_name == null || m_CurrentImageMap == null)
        return false;
       else
       {
         AgiPageControl control = m_Page.getControl(control_name);
         if (control == null)
           return false;
         copyCurrentTag((AgpTag)control);
         addControlToScope(control);
         m_CurrentImageMap.addArea((AgpImageHotSpot)control);
       }
      return true;

      case 4005: // image
      {
        // First match wins. An existing page tag under $NAME is refreshed and reused, a
        // programmable named image gets a new AgpImage, one with $MOUSEOVERSRC is linked to the
        // open anchor, and one with USEMAP clears the current map. Anything else stays text and
        // also clears the map.
        if (control_name != null)
        {
          AgiPageControl c =  m_Page.getControl(control_name);
          if (c!=null && c instanceof AgpTag)
          {
          	  copyCurrentTag((AgpTag)c);
          	  addControlToScope((AgpTag)c);
          	  return true;
          }
        }
        if (programmable && control_name != null)
        {
          AgpImage image = new AgpImage();
          copyCurrentTag(image);
          addControlToScope(image);
          return true;
        }
        if (m_Scanner.getProperty("$MOUSEOVERSRC")!=null)
        {
          AgpImage image = new AgpImage();
          copyCurrentTag(image);
          addControlToScope(image);
          image.setMouseOverAnchor(m_currentAnchor);
          return true;
        }
        if (m_Scanner.getProperty("USEMAP")!=null)
        {
        	m_CurrentImageMap = null;
          AgpImage image = new AgpImage();
          copyCurrentTag(image);
          addControlToScope(image);
          return true;
        }
      }
      m_CurrentImageMap = null;
      return false;

      case 4007: // image map start
      {
        // Areas that follow attach to this map until an image tag clears it.
        m_CurrentImageMap = new AgpImageMap();
        copyCurrentTag(m_CurrentImageMap);
        addControlToScope(m_CurrentImageMap);
      }
      return true;

      case 4008: // image map end
      {
        if (m_CurrentImageMap == null)
          return false;
        // The end tag joins the scope and is also stored on the map.
        AgpTag endtag = new AgpTag();
        copyCurrentTag(endtag);
        addControlToScope(endtag);
        m_CurrentImageMap.addEndTag(endtag);
      }
      return true;

     // FRAME

      case 5005:
      {
        AgpFrame frame = new AgpFrame();
        copyCurrentTag(frame);
        addControlToScope(frame);
        // The frame is registered under its plain NAME attribute, not $NAME.
        String frame_name = frame.getStringProperty("NAME");
        if (frame_name != null)
        	m_Page.setControl(frame_name,frame);
      }
      return true;

   // OBJECT (also applet) & PARAM 

      case 5019:
      case 5025:
      {
        // An object or applet stays plain HTML unless it has $USEPLUGIN or is both programmable
        // and named.
        boolean useplugin = (m_Scanner.getProperty("$USEPLUGIN") != null);
        if (!useplugin && (!programmable || control_name == null))
         //not programmable, leave as html
          return false;
        AgiPageControl control;
        // Named programmable objects reuse the page's control, which must be an AgpObject; a
        // plugin-only tag gets a new AgpApplet.
        if (programmable && control_name != null)
          control = m_Page.getControl(control_name);
        else
          control = new AgpApplet();
        if (control == null)
          return false;
        copyCurrentTag((AgpTag)control);
        addControlToScope(control);
        // Remembered so that following parameter and end tags attach to this object rather than to
        // the element list.
        m_ObjectTag = (AgpObject)control;
      }
      return true;

      case 5020: // object end
      case 5026:
      {
        // Without an open object the end tag stays text; otherwise it is stored on the object,
        // which is then closed, so later parameters stay text.
        if (m_ObjectTag == null)
          return false;
        AgpTag endtag = new AgpTag();
        copyCurrentTag(endtag);
        m_ObjectTag.addEndTag(endtag);
        m_ObjectTag = null;
      }
      return true;

      case 5021: // object parameter
        if (m_ObjectTag == null)
          return false;
        // Parameters are not added to the element list; the object writes them when it generates
        // its HTML.
        AgpTag param = new AgpTag();
        copyCurrentTag(param);
        m_ObjectTag.addParameter(param);
      return true;

     // INCLUDE

      case 7013:
      {
        // Inserts the page's existing control named by $NAME without copying tag attributes; an
        // unknown name leaves the tag as text.
        AgiPageControl control = m_Page.getControl(control_name);
        if (control == null)
          return false;
        addControlToScope(control);
      }
      return true;

     // other custom tags
 
      default:
      {
      	AgiPageControl control;
      	// A programmable named tag refreshes and reuses the page's control of that name; otherwise
      	// a _NAME creates a generic tag registered on the page under that name.
      	if (programmable && control_name != null)
      	{
	        control = m_Page.getControl(control_name);
	        if (control == null)
	          return false;
	        copyCurrentTag((AgpTag)control);
	        addControlToScope(control);
          return true;
	      }
	      else if (custom_tag_name != null)
        {
          AgpTag custom_tag = new AgpTag();
          copyCurrentTag(custom_tag);
          addControlToScope(custom_tag);
        	m_Page.setControl(custom_tag_name,custom_tag);
        	return true;
        }
      }
      return false;
    }
  }
}
