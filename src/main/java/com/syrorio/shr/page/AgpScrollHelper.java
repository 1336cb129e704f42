package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.ByteBufferOutputStream;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * AgpScrollHelper
 *
 *
 * This class is a Utility to provide a simple mechanism to
 * scroll a block of HTML in the page.
 *
 */
public class AgpScrollHelper
{
	/**
	 * Constants
	 * Allow Easy access to scrolling commands
	 */
	public static final int SCROLLUP		= 1;
	/**
	 * Recorded in m_LastCommand when a default-mode Up or Down image button is posted.
	 */
	public static final int SCROLLDOWN	= 2;

	/**
	 * Local variables
	 */
	private AgpPage		m_Page;
	private int			m_Mode;
	/**
	 * View and page sizes drive the layer scale. With these defaults the script's Scale is 800/200
	 * = 4, so each thumb pixel moves the content 4 pixels.
	 */
	private int			m_ViewWidth		= 400;
	private int			m_ViewHeight	= 200;
	private int			m_PageHeight	= 800;
	private int			m_ScrollPos;
	private AgoEditBuffer m_eb			= new AgoEditBuffer();
	/**
	 * Thumb position last posted by a layer-mode client. "20" is the top limit in
	 * ScrollPanel_checkBound, so initScrollPos("20") leaves the content at top 0.
	 */
	private String		m_ClientVP		= "20";
	/**
	 * Set only by notifyDefaultPostValue and never cleared here. A post without Up.x or Down.x
	 * leaves the previous command in place.
	 */
	public int			m_LastCommand;
	public boolean		m_SmoothScrolling = false;

	/** 
	 * Constants
	 * Determines which fallback mode this scrolling helper is running under
	 */
	public static final int DEFAULT_MODE			= 0;
	/**
	 * notifyPageLoaded resets the mode on every load, so it must run before any generate or notify
	 * call.
	 */
	public static final int LAYER_MODE			= 1;
	public static final int CSS_MODE				= 2;

	/** 
	 * JavaScript expected to run under Navigator 4.x
	 */
	private String[] NSFunctions = {
		"function ScrollPanel_Up_Click(e){" +
		"var scrollpanel = this.AgParent;" +
		"var y = scrollpanel.Thumb.top;" +
		"if (y < 25)" +
		"{scrollpanel.setScrollPos(20);}" +
		"else" +
		"{y -= 5;" +
		"scrollpanel.setScrollPos(y);} " +
		"} "
		,
		"function ScrollPanel_Down_Click(e)" +
		"{" +
		"var scrollpanel = this.AgParent;" +
		"var y = scrollpanel.Thumb.top;" +
		"if (y > scrollpanel.Height - 35)" +
		"{scrollpanel.setScrollPos(scrollpanel.Height-40);} " +
		"else" +
		"{ y += 5;" +
		"scrollpanel.setScrollPos(y);} " +
		"}",
		
		"function ScrollPanel_BeginDrag(e)" +
		"{ var scrollpanel = this.AgParent;" +
		"var y = e.layerY + scrollpanel.Thumb.top - 8;" +
		"y = scrollpanel.checkBound(y);" +
		"scrollpanel.Thumb.captureEvents(Event.MOUSEMOVE);" +
		"scrollpanel.Thumb.onMouseMove=ScrollPanel_Drag;" +
		"scrollpanel.setScrollPos(y);" +
		"return false;" +
		"}",
		
		"function ScrollPanel_Drag(e)" +
		"{var scrollpanel = this.AgParent;" +
		"var y = e.layerY + scrollpanel.Thumb.top - 8;" +
		"y = scrollpanel.checkBound(y);" +
		"scrollpanel.setScrollPos(y);" +
		"return false;" +
		"}",
		
		"function ScrollPanel_EndDrag(e)" +
		"{var scrollpanel = this.AgParent;" +
		"var y = e.layerY + scrollpanel.Thumb.top;" +
		" y = scrollpanel.checkBound(y);" +
		"scrollpanel.Thumb.onMouseMove=0;" +
		"scrollpanel.Thumb.releaseEvents(Event.MOUSEMOVE);" +
		"scrollpanel.setScrollPos(y);" +
		"return false;" +
		"}",
		
		"function ScrollPanel_checkBound(y)" +
		"{if (y < 20) y = 20;" +
		"if (y > this.Height - 40) y = this.Height - 40; " +
		"return y; " +
		"}",
		
		"function ScrollPanel_setScrollPos(y)" +
		" { this.Thumb.top = y;" +
		"this.Content.top = (20 - y) * this.Scale; " +
		"}",
		
		"function ScrollPanel_initScrollPos(y)" +
		" { this.Thumb.top = y;" +
		"this.Content.top = (20 - y) * this.Scale; " +
		"}",
		
		"function ScrollPanel(frm, content, up, down, thumb, viewheight, pageheight, clientsp) {" +
		"this.Frame=frm;" +
		"this.Content=content;" +
		"this.Up=up;" +
		"this.Down=down;" +
		"this.Thumb=thumb;" +
		"this.Scale=pageheight/viewheight;" +
		"this.Height=viewheight;" +
		"this.setScrollPos=ScrollPanel_setScrollPos;" + 
		"this.checkBound=ScrollPanel_checkBound;" + 
		"this.initScrollPos=ScrollPanel_initScrollPos;" + 
		"this.Up.AgParent=this;" +
		"this.Down.AgParent=this;" +
		"this.Thumb.AgParent=this;" +
		"this.Thumb.document.AgParent=this;" +
		"this.Up.captureEvents(Event.MOUSEDOWN|Event.MOUSEDRAG|Event.MOUSEMOVE);" +
		"this.Up.onMouseDown = ScrollPanel_Up_Click;" +
		"this.Down.captureEvents(Event.MOUSEDOWN|Event.MOUSEDRAG|Event.MOUSEMOVE);" +
		"this.Down.onMouseDown=ScrollPanel_Down_Click;" +
		"this.Thumb.document.captureEvents(Event.MOUSEDOWN|Event.MOUSEDRAG|Event.MOUSEMOVE);" +
		"this.Thumb.document.onMouseDown = ScrollPanel_BeginDrag;" +
		"this.Thumb.document.onMouseUp = ScrollPanel_EndDrag;" +
		"}"
		};

	/**
	 * Static variables
	 */

	// time when our images were created so we can determine
	// client aging
	private static transient long g_imagedate	= new GregorianCalendar(1998, Calendar.NOVEMBER, 5).getTime().getTime();

	// cache the image bytes
	private static transient byte[] g_scrollUp	= null;
	/**
	 * These are shared by all instances and stay null until getImage first loads each one. After
	 * that the same array is returned on every request.
	 */
	private static transient byte[] g_scrollDn	= null;
	private static transient byte[] g_scrollThumb= null;

	/**
	 *
	 * @param req HttpServletRequest
	 * @param rsp HttpServletResponse
	 * @exception ServletException javax.servlet.ServletException
	 * @exception IOException java.io.IOException
	 */
	public synchronized void doService(HttpServletRequest req, HttpServletResponse rsp) throws ServletException, IOException 
	  {
		char imagename;

		// clear the caching headers
	  	  	rsp.setHeader("pragma", "");
	  	  	rsp.setHeader("cache-control", "");

		// check if-modified-since for the client
		// if it's later than our creation time, we don't
		// need to send the client any data
		long user_agent_time = req.getDateHeader("if-modified-since");

		// getDateHeader returns -1 when the header is absent, which is always below g_imagedate,
		// so a first request always gets the bytes.
		if (user_agent_time >= g_imagedate)
		  {
			rsp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
			return;
		  }
		// get the filename, determine which image and get
		// the bytes
		String pinfo = req.getPathInfo();
		rsp.setContentType("image/jpeg");
		OutputStream out = rsp.getOutputStream();
		// Path info must be non-empty, and its last character picks the image. imageURL appends
		// exactly that character, so "/U" gives the up arrow, "/T" the thumb, and anything else
		// the down arrow.
		int len = pinfo.length();
		int ch = pinfo.charAt(len - 1);
		imagename = (char) ch;
		out.write(getImage(imagename));

	  	  rsp.setDateHeader("last-modified", g_imagedate);
		rsp.setStatus(HttpServletResponse.SC_OK);
		} // doService

	/**
	 * generateBeginHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	public void generateBeginHTML(String namespace, Writer writer) throws IOException 
	  {
		  // Any unrecognised mode value falls through to the default table layout. The same
		  // pattern is used in every dispatcher below.
		  switch (m_Mode) 
		{
		  case LAYER_MODE:
		  	generateNS4BeginHTML(namespace, writer);
		  	return;

		  case CSS_MODE:
		  	generateIE4BeginHTML(namespace, writer);
		  	return;

		default:
		  case DEFAULT_MODE:
		  	generateDefaultBeginHTML(namespace, writer);
		  	return;
		} // switch		       
	} // generateBeginHTML

	/**
	 * generateDefaultBeginHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateDefaultBeginHTML(String namespace, Writer writer) throws IOException 
	  {

		// output the outer and inner Tables
		writer.write("\n<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=0");

		writer.write("><TR><TD VALIGN=TOP>");
		writer.write("\n<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0");

		writer.write("><TR><TD ROWSPAN=4 VALIGN=TOP>");
		} // generateDefaultBeginHTML

	/**
	 * generateDefaultEndHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateDefaultEndHTML(String namespace, Writer writer) throws IOException 
	  {
		// output the up/down image buttons and close the Default Mode <TABLE>s
		writer.write("\n</TD>");
		writer.write("\n<TD BGCOLOR=\"#E0E0E0\" HEIGHT=20 WIDTH=20 VALIGN=TOP>");
		writer.write("\n<CENTER><INPUT TYPE=IMAGE BORDER=0 SRC=\"" + this.imageURL(namespace, 'U') + "\" NAME=" + namespace + "Up");
		writer.write(" VALUE=\"^\">");
		writer.write("\n</CENTER></TD></TR><TR>");
		writer.write("\n<TD BGCOLOR=\"#E0E0E0\" WIDTH=20>");
		writer.write("\n<P>&nbsp;");
		writer.write("\n</TD></TR><TR>");
		writer.write("\n<TD BGCOLOR=\"#E0E0E0\" HEIGHT=20 WIDTH=20 VALIGN=BOTTOM>");
		writer.write("\n<CENTER><INPUT TYPE=IMAGE BORDER=0 SRC=\"" + this.imageURL(namespace, 'D') + "\" NAME=" + namespace + "Down");
		writer.write(" VALUE=\"v\">");
		writer.write("\n</CENTER></TD></TR></TABLE>");
		writer.write("\n</TD></TR></TABLE>");
	
		} // generateDefaultEndHTML

	/**
	 * generateDefaultFunction
	 *
	 *
	 * @param func String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateDefaultFunction(String func, Writer writer) throws IOException 
	  {
		// no script is needed in default mode
	} // generateDefaultFunction

	/**
	 * generateEndHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	public void generateEndHTML(String namespace, Writer writer) throws IOException 
	  {
		switch (m_Mode) {
		  case LAYER_MODE:
		  	generateNS4EndHTML(namespace, writer);
		  	return;

		  case CSS_MODE:
		  	generateIE4EndHTML(namespace, writer);
		  	return;

		default:
		  case DEFAULT_MODE:
		  	generateDefaultEndHTML(namespace, writer);
			return;
		} // switch		       
	} // generateEndHTML

	/**
	 * generateFunction
	 *
	 *
	 * @param func String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	public void generateFunction(String func, Writer writer) throws IOException 
	  {
		  switch (m_Mode) 
		{
		  case LAYER_MODE:
		  	generateNS4Function(func, writer);
		  	return;

		  case CSS_MODE:
		  	generateIE4Function(func, writer);
		  	return;

		default:
		  case DEFAULT_MODE:
		  	generateDefaultFunction(func, writer);
		  	return;
		} // switch
	} // generateFunction

	/**
	 * generateIE4BeginHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateIE4BeginHTML(String namespace, Writer writer) throws IOException 
	  {
		// Use CSS to generate the scroll message
		writer.write("<DIV STYLE=\"");

		// use the viewer width and height
		writer.write("width:" + (m_ViewWidth + 20) + "px;");
		// Each dimension is 20 more than the view size, so the defaults give a 420 by 220 DIV.
		writer.write("height:" + (m_ViewHeight + 20) + "px;");

		// determine scroll attributes
		writer.write("overflow:scroll;");

		writer.write("\">");
	} // generateIE4BeginHTML

	/**
	 * generateIE4EndHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateIE4EndHTML(String namespace, Writer writer) throws IOException 
	  {
		// Use CSS to generate the scroll message
		writer.write("</DIV>");
	} // generateIE4EndHTML

	/**
	 * generateIE4Function
	 *
	 *
	 * @param func String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateIE4Function(String func, Writer writer) throws IOException 
	  {
		// the CSS scroller needs no script

	} // generateIE4Function

	/**
	 * generateNS4BeginHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateNS4BeginHTML(String namespace, Writer writer) throws IOException 
	  {
		// output the Table
		writer.write("\n<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0" + " WIDTH=" + m_ViewWidth + " HEIGHT=" + m_ViewHeight + ">" + 
			        "<TR>");
		// The first cell holds the clipped content layer. The second cell, written by
		// generateNS4EndHTML, holds the 20-pixel scroller column.
		writer.write("\n<TD WIDTH=100% VALIGN=TOP>");

		// output the Layer
		writer.write("\n<ILAYER ID=\"");
		writer.write(namespace);
		writer.write("Frame\"" + " CLIP=\"0,0,100%,");
		writer.write(m_ViewHeight + "\">");

		// output an layer of the entire thing
		writer.write("\n<LAYER LEFT=0 TOP=0 ID=\"");
		writer.write(namespace);
		writer.write("Content\">");

		// output the form
		writer.write("<FORM METHOD=POST NAME=AG>");
		writer.write("<INPUT TYPE=HIDDEN NAME=\"");
		writer.write(namespace);
		// m_ClientVP only ever holds the output of Integer.toString or the literal "20", so the
		// attribute value is always an integer literal.
		writer.write("VP\" VALUE=" + m_ClientVP + ">");
		writer.write("<P>");
	} // generateNS4BeginHTML

	/**
	 * generateNS4EndHTML
	 *
	 *
	 * @param namespace String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateNS4EndHTML(String namespace, Writer writer) throws IOException 
	  {
		// This closes the FORM, LAYER and ILAYER opened in generateNS4BeginHTML. The begin and end
		// calls must be paired, with the content written in between.
		writer.write("</FORM>");

		writer.write("\n</LAYER></ILAYER></TD>");

		// output the scroller layers
		writer.write("\n<TD WIDTH=20>");
		writer.write("\n<ILAYER BGCOLOR=\"#E0E0E0\" ID=\"");
		writer.write(namespace);
		writer.write("Scroller\" WIDTH=20 HEIGHT=" + m_ViewHeight + ">");
		writer.write("\n<LAYER ID=\"");
		writer.write(namespace);
		writer.write("Up\" WIDTH=16 HEIGHT=16 LEFT=2 TOP=2" + " BACKGROUND=\"" + this.imageURL(namespace, 'U') + "\"></LAYER>");
		writer.write("\n<LAYER ID=\"");
		writer.write(namespace);
		// TOP=20 matches the lower bound of ScrollPanel_checkBound. With the default height of 200
		// the thumb can travel from 20 to 160.
		writer.write("Thumb\" WIDTH=16 HEIGHT=16 LEFT=2 TOP=20" + " BACKGROUND=\"" + this.imageURL(namespace, 'T') + "\"></LAYER>");
writer.write("\n<LAYER BGCOLOR=RED ID=\"");
		writer.write(namespace);
		// The down arrow sits 18 pixels above the bottom, so a view height of 200 puts it at 182.
		writer.write("Down\" WIDTH=16 HEIGHT=16 LEFT=2 TOP=" + (m_ViewHeight - 18) + " BACKGROUND=\"" + this.imageURL(namespace, 'D') + "\"></LAYER>");
		writer.write("</ILAYER></TD>");

		writer.write("\n</TR></TABLE>");

		// output the script
		writer.write("\n<SCRIPT>");

		// The panel is a page-level global named after the namespace, so the submit handler and
		// the init function can both reach it.
		writer.write("\nvar " + namespace + ";");

		// create the onsubmit form function
		writer.write("\nfunction on");
		writer.write(namespace);
		writer.write("submit()");
		writer.write("{");
		writer.write("\ndocument.layers[\"");
		writer.write(namespace);
		writer.write("Frame\"].layers[\"");
		writer.write(namespace);
		writer.write("Content\"].document.forms[0].elements[\"");
		writer.write(namespace);
		writer.write("VP\"].value = ");
		writer.write(namespace);
		// On submit, the thumb's y position is copied into the hidden VP field. notifyNS4PostValue
		// reads it back and the next render restores it through initScrollPos.
		writer.write(".Thumb.y;");
		writer.write("}");

		// create the init page function
		writer.write("\nfunction init" + namespace + "(){");
		writer.write(namespace);
		writer.write("=new ScrollPanel(document.layers[\"");
		writer.write(namespace);
		writer.write("Frame\"]");
		writer.write(", document.layers[\"");
		writer.write(namespace);
		writer.write("Frame\"].layers[\"");
		writer.write(namespace);
		writer.write("Content\"]");
		writer.write(", document.layers[\"");
		writer.write(namespace);
		writer.write("Scroller\"].layers[\"");
		writer.write(namespace);
		writer.write("Up\"]");
		writer.write(", document.layers[\"");
		writer.write(namespace);
		writer.write("Scroller\"].layers[\"");
		writer.write(namespace);
		writer.write("Down\"]");
		writer.write(", document.layers[\"");
		writer.write(namespace);
		writer.write("Scroller\"].layers[\"");
		writer.write(namespace);
		writer.write("Thumb\"]" + "," + m_ViewHeight + "," + m_PageHeight + ");");

		// now we need to init the current scroll position
		writer.write("\n");
		writer.write(namespace);
		// Content top is set to (20 - y) * Scale. With y = 60 and Scale 4 that gives -160.
		writer.write(".initScrollPos(" + m_ClientVP + ");");

		// now override the onsubmit data with our own info
		writer.write("\ndocument.layers[\"");
		writer.write(namespace);
		writer.write("Frame\"].layers[\"");
		writer.write(namespace);
		// This is assigned after the ScrollPanel exists, because the handler reads the panel's
		// Thumb.
		writer.write("Content\"].document.forms[0].onSubmit=");
		writer.write("on");
		writer.write(namespace);
		writer.write("submit;");
		writer.write("\n}");

		// now set the onLoad
		writer.write("document.layers[\"");
		writer.write(namespace);
		writer.write("Frame\"].onLoad=");
		writer.write("init");
		writer.write(namespace);
		writer.write(";");

		writer.write("\n</SCRIPT>");
		} // generateNS4EndHTML

	/**
	 * generateNS4Function
	 *
	 *
	 * @param func String
	 * @param writer Writer
	 * @exception IOException java.io.IOException
	 */
	private void generateNS4Function(String func, Writer writer) throws IOException 
	  {
		int ii;

		// The func argument is ignored, and the whole NSFunctions library is written on every
		// call.
		for (ii = 0; ii < NSFunctions.length; ii++)
	  	  {
			writer.write("\n");
			writer.write(NSFunctions[ii]);
		} // for
	} // generateNS4Function

	/**
	 * getDefaultFunctionNames
	 *
	 *
	 * @return String[]
	 */
	private String[] getDefaultFunctionNames() 
	  {
		// Callers get null rather than an empty array in default and CSS modes.
		return (null);
	} // getDefaultFunctionNames

	/**
	 * getFunctionNames
	 *
	 *
	 * @return String[]
	 */
	public String[] getFunctionNames() 
	  {
		  switch (m_Mode) 
		{
		  case LAYER_MODE:
		  	return (getNS4FunctionNames());

		  case CSS_MODE:
		  	return (getIE4FunctionNames());

		default:
		  case DEFAULT_MODE:
		  	return (getDefaultFunctionNames());
		} // switch
	} // getFunctionNames

	/**
	 * getIE4FunctionNames
	 *
	 *
	 * @return String[]
	 */
	private String[] getIE4FunctionNames() 
	  {
		return (null);
	} // getIE4FunctionNames

	/**
	 *
	 * @return byte[]
	 * @param imagename char
	 * @exception IOException java.io.IOException
	 */
	private byte[] getImage(char imagename) throws IOException 
	  {
		String rsrcname;

		// getImage writes the static caches without a class-wide lock. doService is synchronized
		// only on the helper instance.
		AgoRsrcMgr mgr = PageRsrc.getIC();

		if (imagename == 'U') 
	  	  {
			if (g_scrollUp == null) 
		{
			  rsrcname = "scrollup.jpg";
			  g_scrollUp = loadRsrc(mgr, rsrcname);
			}

			return (g_scrollUp);
		} 
	  	  else if (imagename == 'T') 
	  	  {
			if (g_scrollThumb == null) 
		{
			  rsrcname = "scrollthumb.jpg";
			  g_scrollThumb = loadRsrc(mgr, rsrcname);
			}

			return (g_scrollThumb);
		} 
	  	  else 
	  	  {
			if (g_scrollDn == null) 
		{
			  rsrcname = "scrolldown.jpg";
			  g_scrollDn = loadRsrc(mgr, rsrcname);
			}

			return (g_scrollDn);
		}
	} // getImage

	/**
	 * getNS4FunctionNames
	 *
	 *
	 * @return String[]
	 */
	private String[] getNS4FunctionNames() 
	  {
		String[] ns4FuncList = {"ScrollHelper"};

		return (ns4FuncList);
	} // getNS4FunctionNames

	/**
	 * getPageHeight
	 *
	 *
	 * @return int
	 */
	public int getPageHeight() 
	  {
		return (m_PageHeight);
	} // getPageHeight

	/**
	 * getScrollPos
	 *
	 *
	 * @return int
	 */
	public int getScrollPos() 
	  {
		return (m_ScrollPos);
	} // getScrollPos

	/**
	 * getSmoothScrolling
	 *
	 *
	 * @return boolean
	 */
	public boolean getSmoothScrolling() 
	  {
		return (m_SmoothScrolling);
	} // getSmoothScrolling

	/**
	 * getViewHeight
	 *
	 *
	 * @return int
	 */
	public int getViewHeight() 
	  {
		return (m_ViewHeight);
	} // getViewHeight

	/**
	 * getViewWidth
	 *
	 *
	 * @return int
	 */
	public int getViewWidth() 
	  {
		return (m_ViewWidth);
	} // getViewWidth

	/**
	 * imageURL
	 *
	 *
	 * @return String
	 * @param namespace String
	 * @param name char
	 */
	private String imageURL(String namespace, char name) 
	  {
		// m_Page is assigned in notifyPageLoaded, so image URLs can only be built after a page
		// load. The result is the control URL plus "/" plus the letter, for example ".../ns/U".
		m_eb.reset(m_Page.getControlURL(namespace));
		m_eb.append('/');
		m_eb.append(name);

		return (m_eb.toString());
	} // imageURL

	/**
	 *
	 * @return byte[]
	 * @param mgr AgoRsrcMgr
	 * @param rsrcname String
	 * @exception IOException java.io.IOException
	 */
	private byte[] loadRsrc(AgoRsrcMgr mgr, String rsrcname) throws IOException 
	  {
		String fullname;
		InputStream in;
		ByteBufferOutputStream bout;
		byte[] result;

		// The resource is looked up under the manager's class base with this class's loader.
		fullname = mgr.getClassBase() + rsrcname;
		in = AgoRsrcMgr.getResourceAsStream(this.getClass().getClassLoader(), fullname);
		bout = new ByteBufferOutputStream(in);
		result = bout.toByteArray();

		return (result);
		} // loadRsrc

	/**
	 * notifyDefaultPageLoaded
	 *
	 *
	 * @param page AgpPage
	 */
	private void notifyDefaultPageLoaded(AgpPage page) 
	  {
		// nothing needed to be done for this mode
	} // notifyDefaultPageLoaded

	/**
	 * notifyDefaultPostValue
	 *
	 *
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	public boolean notifyDefaultPostValue(String name, String value) 
	  {

		boolean consumed = true;

		// record which scroll button was clicked
		if (name.equals("Up.x")) m_LastCommand = SCROLLUP; else if (name.equals("Down.x")) m_LastCommand = SCROLLDOWN; else consumed = false;

		return (consumed);
		} // notifyDefaultPostValue

	/**
	 * notifyIE4PageLoaded
	 *
	 *
	 * @param page AgpPage
	 */
	private void notifyIE4PageLoaded(AgpPage page) 
	  {
		// the CSS scroller needs no notification
	} // notifyIE4PageLoaded

	/**
	 * notifyIE4PostValue
	 *
	 *
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	private boolean notifyIE4PostValue(String name, String value) 
	  {
		boolean consumed = false;

		// the CSS scroller consumes no posted values
		return (consumed);
	} // notifyIE4PostValue

	/**
	 * notifyNS4PageLoaded
	 *
	 *
	 * @param page AgpPage
	 */
	private void notifyNS4PageLoaded(AgpPage page) 
	  {
		// nothing needed to be done for this mode
	} // notifyNS4PageLoaded

	/**
	 * notifyNS4PostValue
	 *
	 *
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	private boolean notifyNS4PostValue(String name, String value) 
	  {
		boolean consumed;

		// the client's scroll position
		if (name.equals("VP")) 
	  	  {
			// A missing or non-numeric value resets the position to the top bound "20".
			m_ClientVP = "20";

			if (value != null)
			  {
				try
				  {
					// A round trip through parseInt and toString normalises the text, so " 07 " is
					// stored as "7".
					m_ClientVP = Integer.toString(Integer.parseInt(value.trim()));
				  }
				catch (NumberFormatException ex)
				  {
					m_ClientVP = "20";
				  }
			  }

			consumed = true;
		} 
	  	  else 
	  	  {
			consumed = false;
		}

		return (consumed);
	} // notifyNS4PostValue

	/**
	 * notifyPageLoaded
	 *
	 *
	 * @param page AgpPage
	 * @param req AgiHttpServletRequest
	 * @param rsp AgiHttpServletResponse
	 */
	public void notifyPageLoaded(AgpPage page, AgiHttpServletRequest req, AgiHttpServletResponse rsp) 
	  {
		m_Page = page;
		// CSS mode needs both IE4 CSS support and smooth scrolling to be on. Otherwise the
		// table-and-image-button layout is used.
		m_Mode = DEFAULT_MODE;

		// if this is an IE4 page and it's CSS compatible, we will use the
		// CSS mode. Also, for Smooth Scrolling mode, it MUST be true.
		if (page.isIE4CSSCompatible() && m_SmoothScrolling) 
	  		 m_Mode = CSS_MODE;
		
		// now for the individual modes
		switch (m_Mode) 
		{
		  case LAYER_MODE:
				notifyNS4PageLoaded(page);
			return;

		  case CSS_MODE:
				notifyIE4PageLoaded(page);
			return;

		default:
		  case DEFAULT_MODE:
				notifyDefaultPageLoaded(page);
			return;
		} // switch
	} // notifyPageLoaded

	/**
	 * notifyPostValue
	 *
	 *
	 * @param name String
	 * @param value String
	 * @return boolean
	 */
	public boolean notifyPostValue(String name, String value) 
	  {
		switch (m_Mode) {
		case LAYER_MODE:return (notifyNS4PostValue(name, value));		  

		case CSS_MODE:	 return (notifyIE4PostValue(name, value));		  
		

		default: case DEFAULT_MODE:
		  	return (notifyDefaultPostValue(name, value));
		} // switch
	} // notifyPostValue

	/**
	 * setPageHeight
	 *
	 *
	 * @param height int
	 */
	public void setPageHeight(int height) 
	  {
		m_PageHeight = height;
	  } // setPageHeight

	/**
	 * setScrollPos
	 *
	 *
	 * @param scrollpos int
	 */
	public void setScrollPos(int scrollpos) 
	  {
		m_ScrollPos = scrollpos;
		} // setScrollPos

	/**
	 * setSmoothScrolling
	 *
	 *
	 * @param smooth boolean
	 */
	public void setSmoothScrolling(boolean smooth) 
	  {
		m_SmoothScrolling = smooth;
		} // setSmoothScrolling

	/**
	 * setViewHeight
	 *
	 *
	 * @param height int
	 */
	public void setViewHeight(int height) 
	  {
		m_ViewHeight = height;
	  } // setViewHeight

	/**
	 * setViewWidth
	 *
	 *
	 * @param width int
	 */
	public void setViewWidth(int width) 
	  {
		m_ViewWidth = width;
		} // setViewWidth

	/**
	 * Utility that determines if the page requires any of its containers to
	 * support scrolling Panels 'Smoothly' from one position to the next
	 */
	public static boolean supportsSmoothScrolling(AgpPage page) 
	  {
		// The answer depends only on the page's CSS capability, not on any helper's
		// m_SmoothScrolling setting.
		if (page.isIE4CSSCompatible()) return (true);

		return (false);
	} // supportsSmoothScrolling
} // AgpScrollHelper
