package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.StringMisc;

import java.net.URL;
import java.util.Hashtable;

/**
 * Helper class with methods to make generating JavaScript easier.  Currently 
 * very basic.
 * Public constructor is <code> AgpScriptHelper( AgpPage page ) </code>
 */
public class AgpScriptHelper
{

		/**
		 * Every piece of script built by this helper goes to this page.
		 */
		protected AgpPage m_Page;

		/**
		 * Constructor.
		 */
		public AgpScriptHelper(AgpPage page)
		{
			m_Page = page;
		}

		/**
		 * Displays an alert to the user with the specified message.  Single
		 * quotes in the message are escaped, and occurrences of "\\\\n" are
		 * replaced with "\\n" before the script code is generated.
		 */
		public void alert(String msg)
		{
			// The message is placed inside a single-quoted JavaScript string, so its single quotes
			// must be escaped before it is embedded.
			msg = StringMisc.escape(msg, "'");
			// This turns a doubled backslash before n into a single one. For example, the text
			// a\\nb becomes a\nb, which the alert shows on two lines.
			msg = StringMisc.replaceString(msg, "\\\\n", "\\n");
			String script = new StringBuffer("window.alert('").append(msg).append("');").toString();
			writeScript(script);
		}

		/**
		 * Closes browser window.
		 */
		public void closeWindow()
		{
			String script = "window.close();";
			writeScript(script);
		}

		/**
		 * Helper function to create a relative URL to a web page.
		 */
		private String getRelativeURL(String pagedesc, Hashtable params)
		{
			// Only setFrameLocation uses this method. openWindow emits the absolute page URL
			// instead.
			URL curPageURL = m_Page.getPageURL();
			URL targetPageURL = m_Page.getPageURL(pagedesc, null, null, params);
			return AgoURLHelper.getWebbaseRelativeURL(targetPageURL, curPageURL).toString();
		}

		/**
		 * Opens a web page in a new window with optional features such as width and height.
		 * <p>
		 * Examples of windowFeatures strings:
		 * <ul>
		 * <li>"location=1" shows the address bar
		 * <li>"location=1,statusbar=1" shows the address bar and status bar 
		 * <li>"width=640,height=480,status=1,menubar=1" shows explorer. title bar, address bar,
		 *      opens 640 x 480 window, shows status bar, shows menu bar 
		 * </ul>
		 * <i>See openWindow(String,String,String,String,String)</i> to pass
		 * in the 'query' and 'orderby' parameter separately.
		 * @param url the name of the page to open
		 * @param window the name for the new window - if null, a new browser
		 *   window is opened each time.
		 * @param features the string of features the agent wants the new window
		 *   to contain, or null if no specific size or appearance is requested.
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void openWindow(String url, String window,
				String features)
		{
			// The page is opened with no parameters.
			openWindow(url, window, features, null);
		}

		/**
		 * Opens a web page in a new window with optional features such as width and height.
		 * <p>
		 * Examples of windowFeatures strings:
		 * <ul>
		 * <li>"location=1" shows the address bar
		 * <li>"location=1,statusbar=1" shows the address bar and status bar 
		 * <li>"width=640,height=480,status=1,menubar=1" shows explorer. title bar, address bar,
		 *      opens 640 x 480 window, shows status bar, shows menu bar 
		 * </ul>
		 * @param url the name of the page to open
		 * @param window the name for the new window - if null, a new browser
		 *   window is opened each time.
		 * @param features the string of features the agent wants the new window
		 *   to contain, or null if no specific size or appearance is requested.
		 * @param query the 'query' parameter to pass to the page, or null
		 * @param orderby the 'orderby' parameter to pass to the page, or null
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void openWindow(String url, String window,
				String features, String query, String orderby)
		{
			// Hashtable rejects null values, so only non-null arguments are added. With both
			// arguments null, an empty table is passed.
			Hashtable table = new Hashtable();
			if (query != null)
				table.put(AgpPage.QUERY, query);
			if (orderby != null)
				table.put(AgpPage.ORDERBY, orderby);
			openWindow(url, window, features, table);
		}

		/**
		 * Opens a web page in a new window with optional features such as width and height.
		 * @param pagedesc the name of the page to open
		 * @param window the name for the new window - if null, a new browser
		 *   window is opened each time.
		 * @param features the string of features the agent wants the new window
		 *   to contain, or null if no specific size or appearance is requested.
		 * @param params an optional collection of name/value pairs to pass to the page
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void openWindow(String pagedesc, String window,
				String features, Hashtable params)
		{
			// This is the absolute page URL, unlike the relative one that setFrameLocation writes.
			String url = m_Page.getPageURL(pagedesc, null, null, params).toString();
			String script;
			// The arguments are emitted in window.open order: URL, window name, features. With a
			// null window name, only the URL is given, for example window.open('u');, or an empty
			// name when features follow.
			if (window == null)
				script = new StringBuffer("window.open('").append(url).append(features != null ? "',''" : "'").toString();
			else
				script = new StringBuffer("window.open('").append(url).append("','").append(window).append("'").toString();
			if (features != null)
				script = new StringBuffer(script).append(",'").append(features).append("'").toString();
			script = new StringBuffer(script).append(");").toString();
			writeScript(script);
		}

		/**
		 * Reloads a frame
		 * @param frame the name of the frame to be reloaded.
		 */
		public void reloadFrame(String frame)
		{
			// The frame is looked up by name among the topmost window's frames, not the parent's.
			String script = new StringBuffer("window.top.frames['").append(frame).append("'].location.reload();").toString();
			writeScript(script);
		}

		/**
		 * Reloads the top frame
		 */
		public void reloadTopFrame()
		{
			String script = "window.top.location.reload();";
			writeScript(script);
		}

		/**
		 * Sets the target frame to display the specified web page.
		 * @param pagedesc string identifying the name of the page to show.
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void setFrameLocation(String pagedesc)
		{
			setFrameLocation(pagedesc, null, null);
		}

		/**
		 * Sets the target frame to display the specified web page.
		 * @param pagedesc string identifying the name of the page to show.
		 * @param frame string identifying the frame.
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void setFrameLocation(String pagedesc, String frame)
		{
			setFrameLocation(pagedesc, frame, null);
		}

		/**
		 * Sets the specified frame to display the specified web page.
		 * @param pagedesc the name of the page to show
		 * @param frame the name of the frame for displaying the web page
		 * @param query the 'query' parameter to pass to the page, or null
		 * @param orderby the 'orderby' parameter to pass to the page, or null
		 * <i>See setFrameLocation(String,String,Hashtable)</i> to pass in frame parameters
		 * as a collection of name/value pairs.
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void setFrameLocation(String pagedesc, String frame, String query, String orderby)
		{
			// Hashtable rejects null values, so only non-null arguments are added. With both
			// arguments null, an empty table is passed.
			Hashtable table = new Hashtable();
			if (query != null)
				table.put(AgpPage.QUERY, query);
			if (orderby != null)
				table.put(AgpPage.ORDERBY, orderby);
			setFrameLocation(pagedesc, frame, table);
		}

		/**
		 * Sets the specified frame to display the specified web page.
		 * <p>
		 * <i>See setFrameLocation(String,String,String,String)</i> to pass in 
		 * frame parameters as individual 'query' and 'orderby' strings.
		 * @param pagedesc the name of the page to show
		 * @param frame the name of the frame for displaying the web page
		 * @param params an optional collection of name/value pairs to pass to the page
		 * @see com.syrorio.shr.page.AgpPage#getPageURL(String,String,String,Hashtable)
		 */
		public void setFrameLocation(String pagedesc, String frame, Hashtable params)
		{
			String url = getRelativeURL(pagedesc, params);
			String script;
			// There are three forms. A null frame targets the current window. A name containing a
			// dot is used as a JavaScript expression, so top.main gives
			// top.main.location.href='...'. Any other name is looked up among the parent window's
			// frames.
			if (frame == null)
				script = new StringBuffer("window.location.href='").append(url).append("';").toString();
			else if (frame.indexOf('.') != -1)
				script = new StringBuffer(frame).append(".location.href='").append(url).append("';").toString();
			else
				script = new StringBuffer("parent.frames['").append(frame).append("'].location.href='").append(url).append("';").toString();
			writeScript(script);
		}

		/**
		 * This is the single exit point for all generated script. A subclass can override it to
		 * send the script somewhere other than the page.
		 */
		protected void writeScript(String script)
		{
			m_Page.writeScript(script);
		}
	
}
