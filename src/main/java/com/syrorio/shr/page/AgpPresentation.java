package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;

/**
 * Presentation control that allows one to seamlessly add a presentation to a
 * Page. To use this control, place it on the page and set its
 * <tt>Data Connection</tt> property to reference the appropriate
 * database connection.
 * 
 */
public class AgpPresentation extends AgpControlBase {

	/**
	 * Changing this value makes previously serialized instances of this control fail to
	 * deserialize.
	 */
	static final long serialVersionUID = -8271484618730391589L;

		/**
		 * This key is shared by getUsePlugIn and setUsePlugIn, so renaming it leaves values
		 * already stored under the old key unread.
		 */
		private static String PROPNAME_USEPLUGIN = "$USEPLUGIN";

		private static String PROPNAME_INCLUDEHTMLEDIT = "$INCLUDEHTMLEDIT";

		public void generateHTML(String namespace, PrintWriter writer) throws IOException, javax.servlet.ServletException
		{
			// When generation is disabled, nothing at all is written, not even an empty line.
			if (!getEnableHTMLGeneration())
				return;

			AgpPage page = getPage();
			AgiPageManager pagemgr = page.getPageManager();
			String appletTag = null;
			try
			{
				// The tag text comes entirely from the page manager. This control only passes
				// itself in, so the manager reads the properties set through the setters below.
				appletTag = pagemgr.getPresentationAppletTag(this);
			}
			catch (AgoException ex)
			{
				// AgoException is wrapped here so that callers only deal with the declared
				// IOException and ServletException.
				throw new AgoServletException(ex, PageRsrc.getIC(), 7, null, null);
			}
			writer.println(appletTag);
		}

		public String getAlign()
		{
			return getStringProperty("ALIGN");
		}

		public String getArg()
		{
			return getStringProperty("ARG");
		}

		public String getDatabase()
		{
			return getStringProperty("DATABASE");
		}

		public String getHeight()
		{
			return getStringProperty("HEIGHT");
		}

		public boolean getIncludeHTMLEdit()
		{
			return getBoolProperty(PROPNAME_INCLUDEHTMLEDIT);
		}

		public String getOrderBy()
		{
			return getStringProperty("ORDERBY");
		}

		public String getParams()
		{
			return getStringProperty("PARAMS");
		}

		public String getPrefix()
		{
			// The prefix is fixed and is not a stored property, so no setter affects it.
			return "Presentation";
		}

		public String getQuery()
		{
			return getStringProperty("QUERY");
		}

		public String getSRC()
		{
			return getStringProperty("SRC");
		}

		public boolean getUsePlugIn()
		{
			// Presence is tested first so that an unset property means true. Once the property is
			// set either way, the stored value wins. IncludeHTMLEdit has no such default.
			if (getProperty(PROPNAME_USEPLUGIN) != null)
				return getBoolProperty(PROPNAME_USEPLUGIN);
			else
				return true;
		}

		public String getWidth()
		{
			return getStringProperty("WIDTH");
		}

		/** 
		 * <p>Specifies alignment of this control within the HTML markup page.
		 */
		public void setAlign(String align)
		{
			setProperty("ALIGN", align);
		}

		/** 
		 * <p>This is a pass-through property for arguments to the applet
		 * instance.
		 * 
		 */
		public void setArg(String arg)
		{
			setProperty("ARG", arg);
		}

		/** 
		 * <p>The name of a connection to open. 
		 * 
		 */
		public void setDatabase(String db)
		{
			setProperty("DATABASE", db);
		}

		/** 
		 * Specifies height of this control in the HTML markup page.
		 */
		public void setHeight(String height)
		{
			setProperty("HEIGHT", height);
		}

		/** 
		 * <P>Specifies whether to include the HtmlEdit plug-in in the page.
		 * If true, the HtmlEdit plug-in class file will be downloaded as 
		 * part of the page.
		 * @param b HtmlEdit plug-in included or not.
		 */
		public void setIncludeHTMLEdit(boolean b)
		{
			setBoolProperty(PROPNAME_INCLUDEHTMLEDIT, b);
		}

		/** 
		 * <p>Fields the connection data is ordered by.
		 * 
		 */
		public void setOrderBy(String orderby)
		{
			setProperty("ORDERBY", orderby);
		}

		/** 
		 * <p>This is a pass-through property for named parameters passed to applet 
		 * within the APPLET tag. 
		 * 
		 */
		public void setParams(String params)
		{
			setProperty("PARAMS", params);
		}

		/** 
		 * <p>Specifies the query to use to extract data from a connection. If no
		 * query expression is applied, <tt>Active Web Server</tt> constructs a 
		 * flat screen appearance of the fields from the data table. If a query 
		 * expression is applied, <tt>Active Web Server</tt> uses the logic of that 
		 * query to display currently selected data record(s) within the 
		 * Presentation control.
		 * 
		 */
		public void setQuery(String query)
		{
			setProperty("QUERY", query);
		}

		/** 
		 * <p>Appears in the Properties Toolbox as <I>Download URL</I> and allows specifying the URL
		 * to use to download the HtmlEdit applet *.class file. 
		 * 
		 */
		public void setSRC(String download_url)
		{
			setProperty("SRC", download_url);
		}

		/** 
		 * <P>When set to "true" 
		 * the Presentation control instantiates an invisible plug-in instance. It does not embed a Java applet.
		 * The plug-in instance for a Presentation control on a page establishes and maintains the controller 
		 * sockets between the plug-in and the <tt>Active Web Server</tt> extension over which the 
		 * applet instances communicate.
		 * 
		 */
		public void setUsePlugIn(boolean b)
		{
			setBoolProperty(PROPNAME_USEPLUGIN, b);
		}

		/** 
		 * Specifies width of this control in the HTML markup page.
		 */
		public void setWidth(String width)
		{
			setProperty("WIDTH", width);
		}

}
