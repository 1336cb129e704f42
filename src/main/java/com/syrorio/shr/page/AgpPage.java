/*
 * Serves an HTML page, parsed from source, as a servlet, and can also sit inside another page as a
 * nested subpage control. loadPage parses the source into an indexed control list with per-slot
 * flags, and the first service call runs notifyPageLoaded to fill those flags. After that, each
 * request goes through path info routing, query handling, posted values, submit processors and
 * expression evaluation. It then writes HTML together with a generated script block. Posted names
 * and path info address controls by slot prefixes such as "S3_", and each nesting level strips one
 * prefix. The request, response, form tag, state code counter and queued script all live on the
 * topmost page, which subpages reach through their parent chain.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.event.AgiBindingManagerOwner;
import com.syrorio.rt.event.AgoBindingManager;
import com.syrorio.rt.event.AgoPropertyChangeEvent;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgiDataSource;
import com.syrorio.rt.util.AgiGetValue;
import com.syrorio.rt.util.AgiInvokeBusinessObject;
import com.syrorio.rt.util.AgoApiException;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoHTTPHelper;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoTransientSystemException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.AgoUnsupportedOperationException;
import com.syrorio.rt.util.AgoValidationException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.CharBuffer;
import com.syrorio.rt.util.DataCursor;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rt.util.TableDataStore;
import com.syrorio.rt.util.TableDataStoreUser;
import com.syrorio.shr.aghttp.AgoURLStreamHandlerFactory;
import com.syrorio.shr.http.AgiHttpServletRequest;
import com.syrorio.shr.http.AgiHttpServletResponse;
import com.syrorio.shr.http.AgoServletException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * The Comparator role is used by service, which passes this page to AgSort to order posted
 * parameter names when sorting is enabled.
 */
public class AgpPage implements AgiPageControl, java.io.Serializable,
								TableDataStoreUser, AgiGetValue,
								AgiBindingManagerOwner,
								javax.servlet.Servlet,
								AgiInvokeBusinessObject, Comparator
{
	/**
	 * Every instance field below is declared transient, so serializing a page writes none of its
	 * state.
	 */
	static final long serialVersionUID = -5766072434279508089L;

	/**
	 * Names of the URL parameters that service reads in query mode and that getPageURL appends.
	 * They come from configuration and default to "query" and "order-by".
	 */
	public static final String QUERY = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.QueryParam","query");
	public static final String ORDERBY = AGC.getStringFromIni("com.syrorio.srv.ambry.HTTP.OrderByParam","order-by");

	/**
	 * Name of the hidden form field that outputFormTag writes with a fresh state code and that
	 * service compares on POST.
	 */
	private static final String STATECODE="AgStateCode";

	private transient AgiPageManager m_pagemanager;
	private transient String m_database;
	private transient long m_LastModified;
	/**
	 * Null for the topmost page. Subpages reach the request, response, tags, script buffer,
	 * multipart flag and state code through this chain.
	 */
	private transient AgpPage m_ParentPage;
	private transient char[] m_SourceCharArray;
	private transient AgiHttpServletRequest m_CurrentRequest;
	/**
	 * Holds a POST request after a reload script was sent in place of the page. While it is set,
	 * the next service call runs no begin events and no parameter handling, and reattaches this
	 * request.
	 */
	private transient AgiHttpServletRequest m_OriginalPostedRequest;
	private transient AgiHttpServletResponse m_CurrentResponse;
	private transient ServletConfig m_servletconfig;
	private transient AgpControls m_Controls;
	private transient String m_Path;
	private transient URL m_CanonicalURL;
	private transient Hashtable m_ControlNameLookup;
	private transient Vector m_Methods;
	private transient boolean m_UseMultipartFormData;
	/**
	 * True until the first service call, which then runs notifyPageLoaded to fill m_controlflags.
	 */
	private transient boolean m_neverloaded=true;
	/**
	 * Makes firePageLoaded run once, on the first request that has events enabled.
	 */
	private transient boolean m_notifyuserload=true;
	/**
	 * Makes the first service call create data sources (topmost page only) instead of re-querying.
	 */
	private transient boolean m_nodatasources=true;
	private transient boolean m_urlquerymode=true;
	private transient boolean m_EnableGenerateScript=true;
	/**
	 * Script queued by writeScript during a request. Only the topmost page's buffer is used, and
	 * service empties it whenever events are enabled.
	 */
	private transient AgoEditBuffer m_CurrentResponseJavaScript;
	private transient Hashtable m_Properties;
	private transient AgpTag m_HeadTag, m_HeadEndTag;
	private transient AgpTag m_BodyTag, m_BodyEndTag;
	private transient AgpTag m_FormTag, m_FormEndTag;
	private transient boolean m_EmbedHTMLInTable=true;
	private transient boolean m_EnableNameSpace=true;
	private transient boolean m_EnableHistoryFixup=true;
	/**
	 * Charset used to decode the page source in loadPage. It is reset to null when a load fails,
	 * so later loads use the platform default charset.
	 */
	private transient String m_InputCharConverter;
	private transient String m_CharEncoding;
	private transient String m_CharConverter;
	private transient String m_FormDataCharEncoding;
	private transient boolean m_SortPostedParameters;
	private transient CharBuffer m_Source;
	public transient String m_Name;
	public transient Object m_resource;
	public transient AgpDataPrimary agData;
	public transient AgoBindingManager agDataMgr;
	public transient AgpScriptHelper agScriptHelper;
	transient boolean m_inRefresh;

	/**
	 * Controls in source order. A control's index is its slot number in namespaces such as "S3_".
	 */
	private transient AgiPageControl[] m_controlList;
	/**
	 * Per-slot flags. The low 16 bits come from each control's notifyPageLoaded: 1 means request
	 * begin, 2 request end, 4 unposted-value notification, 8 generate HTML. The high bits hold the
	 * FLAG_ constants below.
	 */
	private transient int[] m_controlflags;
	/**
	 * Precomputed "S0_", "S1_", ... names, used when the topmost page renders with namespaces
	 * enabled.
	 */
	private transient String[] m_localcontrolnames;
	/**
	 * Submit processors returned by posted values in one request. They are fired only after all
	 * parameters are handled.
	 */
	private transient Vector m_submitprocessors;

	/**
	 * Namespace this page was last rendered under by generateHTML. It is prefixed to file upload
	 * field names when fetching their content, and stays empty if generateHTML never ran.
	 */
	private transient String m_mynamespace="";

	/**
	 * Radio groups by name. Only the first m_groupcount entries are valid, and the array grows by
	 * four slots at a time.
	 */
	private transient PvpRadioGroup[] m_groups;
	private transient int m_groupcount;

	private transient boolean m_EnableHTMLGeneration=true;

    private transient static final int FLAG_SERVLET = 0x80000000;
    private transient static final int FLAG_SUBPAGE = 0x40000000;
    private transient static final int FLAG_HTMLCONTROL = 0x20000000;
    private transient static final int FLAG_NOTIFIED = 0x10000000;
    /**
     * Complement of FLAG_NOTIFIED, so ANDing with it clears only that bit.
     */
    private transient static final int MASK_CLEAR_NOTIFIED = 0xefffffff;
    private transient static final int FLAG_NEEDS_CLEANUP = 0x08000000;
    private transient static final int FLAG_VIEW = 0x04000000;

    /**
     * A slot matches this mask with result 4 when it asked for unposted notification (bit 4) and
     * was not notified this request. For example, flags 0x1000000D give 0x10000004 and fail, while
     * 0x0000000D give 4 and pass.
     */
    private transient static final int NEED_NOTIFY_MASK = FLAG_NOTIFIED | 4;

	public transient static int MISMATCH_GET=0;
	public transient static int MISMATCH_POST=1;

	/**
	 * Set by showPage, setRedirection or a label event link. When it is non-null, service writes
	 * no page, and afterService sends a 302 to this URL and then clears it.
	 */
	private transient String m_redirectURL;
	private transient Locale m_clientLocale;
	private transient String m_clientTimeZone;
	/**
	 * State code counter. Only the topmost page's value advances, and on POST service compares the
	 * browser's code against it.
	 */
	private transient int m_pageStateCode;
	/**
	 * Last query seen in URL query mode, reused when a request carries only an order-by.
	 */
	private transient String m_currentQuery;

    /**
     * Sets the default encodings: page source is decoded as UTF8 and responses are labeled utf-8.
     * No separate form data encoding is set.
     */
    public AgpPage()
	{
		agData = new AgpDataPrimary(this);
		agDataMgr=new AgoBindingManager(this);
		agScriptHelper=new AgpScriptHelper(this);
		m_Name = null;
		m_CurrentResponseJavaScript = new AgoEditBuffer();
		m_Properties = new Hashtable();
		m_EnableHTMLGeneration = true;
		m_InputCharConverter = "UTF8";
		m_CharEncoding = "utf-8";
		m_CharConverter = "UTF8";
		m_FormDataCharEncoding = null;
    }

    protected void addExpDependencies()
    {
    }

	/**
	 * Returns the group for the name, creating and appending it when absent, then adds the button.
	 * For growth, the first new group allocates 4 slots; the fifth finds count 4 equal to length 4
	 * and copies into an array of 8.
	 */
	PvpRadioGroup addRadioButton(AgpButtonRadio butobj,String groupname)
	{
		PvpRadioGroup group=findGroup(groupname);
		if (group == null)
		{
			group=new PvpRadioGroup(groupname);
			if (m_groupcount == 0 ||
				m_groupcount == m_groups.length)
			{
				PvpRadioGroup[] grouparray=new PvpRadioGroup[m_groupcount+4];
				if (m_groupcount > 0)
					System.arraycopy(m_groups,0,grouparray,0,m_groupcount);
				m_groups=grouparray;
			}
			m_groups[m_groupcount++]=group;
		}
		group.addButton(butobj);
		return group;
	}

	/**
	 * Sends a pending redirect as a 302 with the encoded Location header and a short fallback
	 * body. It then drops the request and response references. Write errors are ignored, and the
	 * redirect is still cleared.
	 */
	public final synchronized void afterService()
	{
		if (m_redirectURL != null)
		{
			try
			{
			// Create the HREF and MESSAGE values
			String encodedURL=
				((HttpServletResponse)m_CurrentResponse).encodeRedirectUrl(m_redirectURL);

			((HttpServletResponse)m_CurrentResponse).setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
			// set the Location - this, along with the redirect status code 302 cause
			// the browser to redirect automatically to this value
			((HttpServletResponse)m_CurrentResponse).setHeader ("Location", encodedURL);
			// set the content type
			((ServletResponse)m_CurrentResponse).setContentType
				(new StringBuffer("text/html; charset=").append(m_CharEncoding).toString());

			// Note: note that the generation (and display) of this page, will never occur
			// since the browser will normally be redirected automatically
			PrintWriter writer=((ServletResponse)m_CurrentResponse).getWriter();
			writer.write(new StringBuffer("<HTML><BODY>Moved Temporarily: <a href=\"")
					.append(m_redirectURL)
					.append("\"></BODY></HTML>").toString());
			}
			catch (IOException e)
			{
			}
			m_redirectURL=null;
		}

	    m_CurrentRequest=null;
	    m_CurrentResponse=null;
	}

	public Object ag_getValue(DataCursor cursor, int nVID, Object oNewVal, Object oldval)
	{
		return null;
	}

	public boolean ag_setValue(DataCursor cursor, int nVID, Object oNewVal, Object oldval, Object oCRC)
	{
		return false;
	}

	/**
	 * Emits JavaScript that creates an object for each named subpage under the page object and
	 * binds its methods to namespaced functions. It recurses, so nested pages get objects such as
	 * Page.sub.inner. Controls without a registered name are skipped.
	 */
	private void assignJavascriptMethodsForSubpages(String page_objectref,
												   String page_namespace,
												   Writer writer)
        throws IOException, ServletException
	{
		int i=0, n=0, j=0;
		AgoEditBuffer eb=new AgoEditBuffer();
		for (i=0;i<m_controlList.length;++i)
		{
			AgiPageControl control=m_controlList[i];
			String name=(String)m_ControlNameLookup.get(control);
			if (name == null)
				continue;

			eb.reset(page_objectref);
			eb.append('.');
			eb.append(name);
			String objectref=eb.toString();

			String namespace;

			// With namespaces on, the slot namespace is page namespace plus index plus '_', so "S"
			// and slot 3 give "S3_". With namespaces off, the control name is used.
			if (m_EnableNameSpace)
			{
				eb.reset(page_namespace);
				eb.append(i);
				eb.append('_');
				namespace=eb.toString();
			}
			else
				namespace=name;

			if (control instanceof AgpPage)
			{
				writer.write("\n");
				writer.write(objectref);
				writer.write("=new com_syrorio_AgpPage();");

				AgpPage subpage=(AgpPage)control;

				subpage.assignJavascriptMethodsForSubpages(objectref,namespace,writer);

				// Entry 0 of m_Methods is the script text before the first method, so binding
				// starts at 1. The method name is the text before "(", so "foo(a){...}" under
				// "S3_" binds Page.sub.foo=S3_foo.
				if (subpage.m_Methods != null)
					for (n=1;n<subpage.m_Methods.size();++n)
					{
						String method=(String)subpage.m_Methods.elementAt(n);
						j=method.indexOf("(");
						String methodname=method.substring(0,j);
						writer.write("\n");
						writer.write(objectref);
						writer.write(".");
						writer.write(methodname);
						writer.write("=");
						writer.write(namespace);
						writer.write(methodname);
						writer.write(";");
					}
			}
		}
	}

	/**
	 * Resets each radio group at the start of a request; notifyPageRequestBegin calls this before
	 * the pageRequestBegin hook.
	 */
	void beginRadioRequest()
	{
		for (int i=0;i<m_groupcount;++i)
		m_groups[i].beginRequest();
	}

	/**
	 * Clears FLAG_NOTIFIED on every slot of this page and of its subpages. notifyUnpostedControls
	 * can then tell which controls received a value in the current request.
	 */
	private void clearNotifyFlags()
	{
		int i, n;
		n=m_controlList.length;
		for (i=0;i<n;++i)
		{
			m_controlflags[i]&=MASK_CLEAR_NOTIFIED;
			if ((m_controlflags[i]&FLAG_SUBPAGE) != 0)
				((AgpPage)m_controlList[i]).clearNotifyFlags();
		}
	}

	public void clearRows()throws AgoSecurityException,AgoTransientSystemException, AgoUnrecoverableSystemException
	{
		agData.clearRows();
	}

    /**
     * Orders posted parameter names lexically. Both arguments must be Strings, or the casts fail.
     */
    public int compare(Object o1,Object o2)
    {
	String s1=(String)o1;
	String s2=(String)o2;
	return s1.compareTo(s2);
    }

	/**
	 * Builds the reverse map from each control to the name it was registered under. A control
	 * registered under two names keeps whichever name the enumeration returns last.
	 */
	private void createControlNameLookup()
	{
		if (m_Controls == null)
			m_Controls = new AgpControls();
		m_ControlNameLookup = new Hashtable();
		String name;
		Object control;
		Enumeration names=m_Controls.getNames();
		while (names.hasMoreElements())
		{
			name = (String)names.nextElement();
			control = m_Controls.getControl(name);
			m_ControlNameLookup.put(control, name);
		}
	}

	public void destroy()
	{
	}

	public final void detachClient()
	{
		if (m_OriginalPostedRequest != null)
		m_OriginalPostedRequest.detachClient();
	}

	public void doValidationFailedUI (String p_strMessage)
	{
	}

	/**
	 * Builds "k=v&k=v" with values escaped by AgoHTTPHelper and null values skipped, then trims
	 * the trailing '&'. For example, {a=1, b=null} gives "a=1". Pair order follows the table's
	 * enumeration, and an empty table yields an empty buffer.
	 */
	static AgoEditBuffer encodeRequestParams(Hashtable hParms)
	{
		AgoEditBuffer edParms=new AgoEditBuffer();
		Object oKeyObject, oValue;
		Enumeration em=hParms.keys();
		String strKey, strValue;
		if (em != null)
		{
			while (em.hasMoreElements())
			{
				oKeyObject= em.nextElement();
				oValue=hParms.get(oKeyObject);
				if (oValue != null)
				{
					strKey=oKeyObject.toString();
					strValue=AgoHTTPHelper.escape(oValue.toString());
					edParms.append(strKey);
					edParms.append("=");
					edParms.append(strValue);
					edParms.append("&");
				}
			}
			if (edParms.length() > 0)
				edParms.setLength(edParms.length()-1);
			return edParms;
		}
		else
			return edParms;
	}

	/**
	 * Evaluates this page's binding expressions, then those of every subpage, depth first in slot
	 * order.
	 */
	private void evaluateAllExpressions()
	{
	    agDataMgr.evaluateAllExpressions();
	    int n = m_controlList.length;
	    for (int j = 0; j < n; ++j)
	    {
		if ((m_controlflags[j]&FLAG_SUBPAGE) != 0)
		{
		    AgpPage subpage=(AgpPage)m_controlList[j];
		    subpage.evaluateAllExpressions();
		}
	    }
	}

	/**
	 * Linear search by group name using Misc.equals; returns null when no group matches.
	 */
	PvpRadioGroup findGroup(String groupname)
	{
		for (int i=0;i<m_groupcount;++i)
		if (Misc.equals(m_groups[i].getGroupName(),groupname))
		return m_groups[i];
		return null;
	}

	private int findMethod(String script,int pos)
	{
	int len=script.length()-"method ".length(),delimitor;
	while (pos < len)
	{
		switch (script.charAt(pos))
		{
		case '\'' :
		case '\"' :
			// Inside a string, a backslash directly before the delimiter steps over the escaped
			// quote so that it does not end the string.
			delimitor=script.charAt(pos++);
			while (script.charAt(pos) != delimitor &&
				   pos < len)
			{
				if (script.charAt(pos) == '\\' &&
					script.charAt(pos+1) == delimitor)
				++pos;
				++pos;
			}
			break;
		case '/' :
			if (script.charAt(pos+1) == '/')
			while (script.charAt(pos) != '\n' &&
				   pos < len)
			++pos;
			else if (script.charAt(pos+1) == '*')
			{
			while ((script.charAt(pos) != '*' ||
				   	script.charAt(pos+1) != '/') &&
				   pos < len)
			++pos;
			++pos;
			}
			break;
		case '<' :
			if (script.startsWith("<!--",pos))
			while (script.charAt(pos) != '\n' &&
				   pos < len)
			++pos;
			break;
		case 'm' :
			if (script.startsWith("method ",pos))
			return pos;
			break;
		}
		++pos;
	}
	return -1;
	}

	/**
	 * Calls the pageLoaded hook on this page, then recursively on each subpage in slot order, so a
	 * parent's hook runs before its children's.
	 */
	protected final void firePageLoaded
		(AgiHttpServletRequest request,AgiHttpServletResponse response) throws Exception
	{
	    pageLoaded(request,response);
	    int n=m_controlList.length;
	    for (int i=0;i<n;++i)
	    {
		if ((m_controlflags[i]&FLAG_SUBPAGE) != 0)
		{
		AgpPage page=(AgpPage)m_controlList[i];
		page.firePageLoaded(request, response);
		}
	    }
	}

	public void fixupTableDataStoreException(Exception ex)
	{
		agData.fixupTableDataStoreException(ex);
	}

	/**
	 * Builds an absolute page path from a database and page name. Without a colon, "db" and
	 * "x.html" give "/db/" plus the pages path plus "x.html", and a null database gives null.
	 */
	public static String fullUrlForPage (String dbname,String pageurl)
	{
		AgoEditBuffer eb=new AgoEditBuffer("/");
		int iColon=pageurl.indexOf(':');
		if (iColon == -1)
		{
			if (dbname == null)
				return null;
			eb.append(dbname);
			eb.append('/');
			eb.append(AGC.getPagesPath());
			eb.append(pageurl);
		} else
		{
			eb.append(pageurl.substring(0,iColon+1));
			// eb starts with "/", so index iColon+1 in eb holds the copied colon. For example,
			// "w:x.html" becomes "/w:" and then "/w/", before the pages path and "x.html" are
			// appended.
			eb.setCharAt(iColon+1,'/');
			eb.append(AGC.getPagesPath());
			eb.append(pageurl.substring(iColon+1));
		}
		return eb.toString();
	}

	/**
	 * Renders this page as a subpage under master_namespace. It opens its own form only when no
	 * page above has a form tag, and can wrap the output in a full-width table carrying the body
	 * tag's BGCOLOR and BACKGROUND. It also records the namespace for later file upload lookups.
	 */
	public void generateHTML(String master_namespace,PrintWriter writer)
		throws IOException,javax.servlet.ServletException
	{
		if (!m_EnableHTMLGeneration)
			return;

		notifyPageGenerateBegin();

		if (m_ParentPage.getFormTag() == null &&
			m_FormTag != null )
		{
			m_FormTag.setProperty("NAME",master_namespace);
			outputFormTag(writer);
		}

		if (m_EmbedHTMLInTable == true)
		{
			writer.write("\n<TABLE CELLSPACING=0 CELLPADDING=0 BORDER=0 WIDTH=100%");
			if (m_BodyTag != null)
			{
			String str=m_BodyTag.getStringProperty("BGCOLOR");
			if (str != null)
				writer.write(new StringBuffer(" BGCOLOR=\"").append(str).append("\"").toString());
			str=m_BodyTag.getStringProperty("BACKGROUND");
			if (str != null)
				writer.write(new StringBuffer(" BACKGROUND=\"").append(str).append("\"").toString());
			}
			writer.write(">\n<TR><TD>");
		}

		m_mynamespace=master_namespace;

		// If no head/body tags present, start generating HTML from the first control.
		// Otherwise, start from the body tag.
		boolean body=false;
		if (m_BodyTag == null)
		body=true;

		int i;
		AgiPageControl control;
		String namespace;
		AgoEditBuffer eb=null;

		if (m_EnableNameSpace)
		eb=new AgoEditBuffer(master_namespace.length()+4);

		int n;

		n=m_controlList.length;

		// Prethinking phase; can't generate HTML yet, as there can be
		// references still, esp. for color params.
		for (i=0;i<n;++i)
{
			control=m_controlList[i];

			if (control instanceof AgpImageMap)
	{
				AgpImageMap im=(AgpImageMap)control;
				if (m_EnableNameSpace)
		{
					eb.reset(master_namespace);
					eb.append(i);
					eb.append('_');
					namespace=eb.toString();
		}
				else
		namespace=lookupControlName(control);
				// The namespace is built with the same rule as in the render loop below, so the
				// map's properties match the names its controls are rendered under.
				im.updateProperties(namespace);
			}
		}

		for (i=0;i<n;++i)
		{
			// Only slots flagged with bit 8 are rendered. When a body tag exists, controls before
			// it are skipped and the body end tag stops rendering; without one, every flagged
			// control is rendered.
			if ((m_controlflags[i]&8) != 0)
			{
			control=m_controlList[i];
			if (m_EnableNameSpace)
			{
				eb.reset(master_namespace);
				eb.append(i);
				eb.append('_');
				namespace=eb.toString();
			}
			else
				namespace=lookupControlName(control);
			if (control instanceof AgpContainer)
			{
				AgpContainer container=(AgpContainer)control;
				generateHTMLForContainer(container,master_namespace,namespace,writer);
				// generateHTMLForContainer already rendered the slots up to the container's end
				// index. Jumping here lets the loop increment continue just past them.
				i=container.m_EndIndex;
			}
			else if (control == m_BodyTag && control != null)
			body=true;
			else if (control == m_BodyEndTag && control != null)
			break;
			else
			{
				if (body)
				control.generateHTML(namespace,writer);
			}
			}
		}

		if (m_EmbedHTMLInTable == true)
		{
			writer.write("\n</TD></TR></TABLE>");
		}

		if (m_ParentPage.getFormTag() == null &&
			m_FormTag != null )
		outputFormEndTag(writer);
	}

	/**
	 * Renders the slots strictly between the block's begin and end indices. Each slot is
	 * namespaced as block namespace plus index, and nested containers are handled recursively.
	 */
	private void generateHTMLForBlock(AgpBlock block,String block_namespace,PrintWriter writer)
		throws IOException,ServletException
	{
		AgoEditBuffer eb=null;
		if (m_EnableNameSpace)
		eb=new AgoEditBuffer(block_namespace.length()+4);

		// For example, a block spanning slots 4 to 9 renders slots 5 through 8.
		for (int i=block.m_BeginIndex+1;i<block.m_EndIndex;++i)
		{
			AgiPageControl control=m_controlList[i];
			String namespace;
			if (m_EnableNameSpace)
			{
				eb.reset(block_namespace);
				eb.append(i);
				eb.append('_');
				namespace=eb.toString();
			}
			else
				namespace=lookupControlName(control);
			if (control instanceof AgpContainer)
			{
				AgpContainer container=(AgpContainer)control;
				generateHTMLForContainer(container,block_namespace,namespace,writer);
				i=container.m_EndIndex;
			}
			else
				control.generateHTML(namespace,writer);
		}
	}

	/**
	 * Emits the container's begin HTML, then each block from nextBlock in turn: block begin (which
	 * returns the namespace used inside it), its contents, and block end. Container end comes
	 * last. A container with HTML generation off emits nothing.
	 */
	private void generateHTMLForContainer(AgpContainer container,String master_namespace,String container_namespace,PrintWriter writer)
		throws IOException,javax.servlet.ServletException
	{
		if (container.getEnableHTMLGeneration() == false)
			return;
		container.generateContainerBeginHTML(container_namespace,writer);
		AgpBlock block;
		for (block = container.nextBlock();
			block != null;
			block = container.nextBlock())
		{
			String block_namespace=container.generateBlockBeginHTML(block,master_namespace,container_namespace,writer);
			if (block instanceof AgpSummaryList)
				generateHTMLForList(block,master_namespace,block_namespace,writer);
			else
				generateHTMLForBlock(block,block_namespace,writer);
			container.generateBlockEndHTML(block,block_namespace,writer);
		}
		container.generateContainerEndHTML(container_namespace,writer);
	}

	/**
	 * A summary list whose AGCLASS is "CL" is rendered as a nested container, namespaced by master
	 * namespace plus its begin index, so "S" and 12 give "S12_". Any other list renders as a plain
	 * block.
	 */
	private void generateHTMLForList(AgpBlock block,String master_namespace,String block_namespace,PrintWriter writer)
		throws IOException,javax.servlet.ServletException
	{
		String agclass=block.getStringProperty("AGCLASS");
		if (agclass.equals("CL"))
		{
			AgoEditBuffer eb=new AgoEditBuffer(master_namespace.length()+6);

			eb.reset(master_namespace);
			eb.append(block.m_BeginIndex);
			eb.append('_');
			generateHTMLForContainer((AgpContainer)block,master_namespace,eb.toString(),writer);
		}
		else
		generateHTMLForBlock(block,block_namespace,writer);
	}

	/**
	 * Writes each JavaScript function once for the whole page tree. all_funcnames maps a function
	 * name to the first control that wrote it, and later controls with the same name are skipped.
	 * It recurses into subpages and HTML control content, then writes this page's own script
	 * methods.
	 */
	private void generateScriptFunctions(Hashtable all_funcnames,
										String page_namespace,
										Writer writer)
		throws IOException,javax.servlet.ServletException
	{
		int i, n;
		AgiPageControl control;
		String namespace;
		AgoEditBuffer eb=null;

		if (m_EnableNameSpace)
		eb=new AgoEditBuffer(page_namespace.length()+4);

		n=m_controlList.length;

		for (i=0;i<n;++i)
		{
			control=m_controlList[i];
			if (m_EnableNameSpace)
			{
				eb.reset(page_namespace);
				eb.append(i);
				eb.append('_');
				namespace=eb.toString();
			}
			else
				namespace=lookupControlName(control);

			if (control instanceof AgpPage)
			{
				AgpPage subpage=(AgpPage)control;
				subpage.generateScriptFunctions(all_funcnames, namespace, writer);
			}
			else if (control instanceof AgpHTMLControl)
			{
				AgpPage subpage=((AgpHTMLControl)control).getContent();
				if (subpage != null)
				subpage.generateScriptFunctions(all_funcnames, namespace, writer);
			}
			else if (control instanceof AgiJavaScriptEnhanced)
			{
				AgiJavaScriptEnhanced scripter=(AgiJavaScriptEnhanced)control;
				// A scripted control with HTML generation off contributes neither functions nor
				// methods.
				if (scripter.getEnableHTMLGeneration() == false)
					continue;
				String[] funcnames=scripter.getFunctionNames();
				String[] methodnames=scripter.getMethodNames();
				String funcname;
				if (funcnames != null)
				{
					for (int j=0;j<funcnames.length;++j)
					{
						funcname=funcnames[j];
						Object obj=all_funcnames.get(funcname);
						if (obj == null)
						{
							all_funcnames.put(funcname,scripter);
							scripter.generateFunction(funcname,writer);
						}
					}
				}
				if (methodnames != null)
				{
					for (int j=0;j<methodnames.length;++j)
					{
						// Method names are turned into function names by the scripter, and they
						// share the same dedupe table as plain functions.
						funcname=scripter.getFunctionNameForMethod(methodnames[j]);
						Object obj=all_funcnames.get(funcname);
						if (obj == null)
						{
							all_funcnames.put(funcname,scripter);
							scripter.generateFunction(funcname,writer);
						}
					}
				}
			}
		}

		if (m_Methods != null)
			for (i=0;i<m_Methods.size();++i)
			{
				String method=(String)m_Methods.elementAt(i);
				writer.write("\n");
				// Entry 0, the text before the first method, is written unchanged. Later entries
				// get "function " plus the page namespace, so "foo(a){...}" under "S3_" becomes
				// "function S3_foo(a){...}".
				if (i > 0)
				{
					writer.write("function ");
					writer.write(page_namespace);
				}
				writer.write(method);
			}
	}

	/**
	 * Writes statements that bind page objects to scripted controls. On the topmost page it first
	 * creates the page object, the submit helper (when the page has form inputs) and the method
	 * bindings. It then opens com_syrorio_onBodyLoad, which the following statements fill and
	 * outputScript closes.
	 */
	private void generateScriptInitializers(String page_objectref,
											String page_namespace,
											Writer writer)
		throws IOException,ServletException
	{
		if (getEnableGenerateScript() == false)
			return;

		if (m_Controls == null)
			m_Controls = new AgpControls();
		int i, n;

		writer.write("\n");

		// Only the topmost page declares the page object and opens the body-load function;
		// subpages add their statements inside it.
		if (m_ParentPage == null)
		{
			writer.write("var ");
			writer.write(page_objectref);
			writer.write("=new com_syrorio_AgpPage();");

			if (isEmptyForm() == false)
			{
				// Output the com_syrorio_submit() function
				writer.write("\nfunction com_syrorio_submit(name){document.forms[0].elements['AgEvtSrc'].value=name;document.forms[0].submit();}");
				writer.write(page_objectref);
				writer.write(".submit=com_syrorio_submit;");
			}

			int j;
			String method;
			if (m_Methods != null)
			{
				for (i=1;i<m_Methods.size();++i)
				{
					method=(String)m_Methods.elementAt(i);
					j=method.indexOf("(");
					String methodname=method.substring(0,j);
					writer.write("\n");
					writer.write(page_objectref);
					writer.write(".");
					writer.write(methodname);
					writer.write("=");
					writer.write(page_namespace);
					writer.write(methodname);
					writer.write(";");
				}
			}

			assignJavascriptMethodsForSubpages(page_objectref,page_namespace,writer);

			// Write the initialization function to fill in the html results from
			// other script modules.
			writer.write("\nfunction com_syrorio_onBodyLoad(){");
		}

		// Event handler properties are placed on tags before the early return below, so they are
		// set even when nothing else is written.
		setupScriptEventHandlers(page_objectref);

        // When there is no form tag in the parent chain, the rest is skipped unless some slot is a
        // subpage or an HTML control.
        if (getFormTag() != null)
            ;// no-op
        else
        {
            int j;
            for (j=0,n=m_controlList.length;j<n;++j)
            {
                if ((m_controlflags[j]&(FLAG_SUBPAGE|FLAG_HTMLCONTROL)) != 0)
                break;
            }
            if (j == n)
                return;
        }

		AgiPageControl control;
		String name, namespace, objectref, scriptername;
		AgoEditBuffer eb;

		eb=new AgoEditBuffer();

		n=m_controlList.length;
		for (i=0;i<n;++i)
		{
			control=m_controlList[i];
			name=(String)m_ControlNameLookup.get(control);
			if (name == null)
				continue;

			eb.reset(page_objectref);
			eb.append('.');
			eb.append(name);
			objectref=eb.toString();

			if (m_EnableNameSpace)
			{
				eb.reset(page_namespace);
				eb.append(i);
				eb.append('_');
				namespace=eb.toString();
			}
			else
				namespace=name;

			if (control instanceof AgpPage)
			{
				AgpPage subpage=(AgpPage)control;
				subpage.generateScriptInitializers(objectref,namespace,writer);
			}
			else if (control instanceof AgpHTMLControl)
			{
				AgpPage subpage=((AgpHTMLControl)control).getContent();
				if (subpage != null)
					subpage.generateScriptInitializers(objectref,namespace,writer);
			}
			else if (control instanceof AgiJavaScriptEnhanced)
			{
				AgiJavaScriptEnhanced scripter=(AgiJavaScriptEnhanced)control;
				if (scripter.getEnableHTMLGeneration() == false)
					continue;
				int j;
				scripter.generateScriptInitializers(namespace,writer);
				scriptername=scripter.getScriptObjectName(namespace);
				// A scripter with a script object name is bound as objectref=document.<object
				// name>, and each of its methods is then bound to the function name the scripter
				// reports.
				if (scriptername != null)
				{
					writer.write("\n");
					writer.write(objectref);
					writer.write("=document.");
					writer.write(scriptername);
					writer.write(";");

					String[] methodnames=scripter.getMethodNames();
					if (methodnames != null)
						for (j=0;j<methodnames.length;++j)
						{
						String methodname=methodnames[j];
							String funcname=scripter.getFunctionNameForMethod(methodname);
							writer.write("\n");
							writer.write(objectref);
							writer.write(".");
							writer.write(methodname);
							writer.write("=");
							writer.write(funcname);
							writer.write(";");
						}
				}
			}
		}
	}

	public AgoBindingManager getAgoBindingManager()
	{
		return agDataMgr;
	}

	/**
	 * An ancestor's body tag takes precedence over this page's own, so the topmost non-null tag is
	 * returned. getFormTag and getHeadTag resolve the same way.
	 */
	public AgpTag getBodyTag()
	{
		AgpTag tag=null;
		if (m_ParentPage != null)
		tag=m_ParentPage.getBodyTag();
		if (tag != null)
		return tag;
		return m_BodyTag;
	}

	public String getCharEncoding()
	{
		return m_CharEncoding;
	}

	public AgiPageControl getControl(String name)
	{
		if (m_Controls == null)
			m_Controls = new AgpControls();
		return m_Controls.getControl(name);
	}

	public AgiPageControl getControlByNameSpace(String namespace)
	{
		int i=getControlIndexByNameSpace(namespace);
		return i == -1 ? null : m_controlList[i];
	}

	/**
	 * Parses the slot number before the first underscore, skipping a leading "S", so "S3_name" and
	 * "3_name" both give 3. It returns -1 for null, no underscore, a non-numeric slot, or a slot
	 * outside the control list.
	 */
	public int getControlIndexByNameSpace(String namespace)
	{
		int nSlotNum = -1;

		if (namespace != null)
		{
			int nSlotLoc = namespace.indexOf('_');
			if (nSlotLoc != -1)
			{
				//Get the int value of the string that describes the control loc.
				String strSlot = null;

				if (namespace.startsWith("S"))
				  //Must skip the S at the beginning.
				  strSlot = namespace.substring(1, nSlotLoc);
				else
				  //Normally the subpage
				  strSlot = namespace.substring(0, nSlotLoc);

				try
				{
				nSlotNum = Integer.valueOf(strSlot).intValue();
				if (nSlotNum < 0 ||
					(m_controlList != null && nSlotNum >= m_controlList.length))
					nSlotNum = -1;
				}
				catch (NumberFormatException ex)
				{
				//Not a slot number; report no control.
				nSlotNum = -1;
				}
			}
		}
		return nSlotNum;
	}

	/**
	 * Appends the namespace to the file part of the request base URL. For example, base file
	 * "/app/page" and "S3_" give "/app/page/S3_", and a request to that path reaches
	 * internalProcessPathInfo with path info "S3_".
	 */
	public String getControlURL(String namespace)
	{
		URL b = getRequestBaseURL();
		if (b == null)
			return null;
		return new StringBuffer(String.valueOf(b.getFile())).append("/").append(namespace).toString();
	}

	/**
	 * Returns a copy of the array, so changing it does not affect slot numbering.
	 */
	public AgiPageControl[] getControls()
	{
		return m_controlList.clone();
	}

    /**
     * Always resolves to the topmost page's request; subpages hold none of their own here.
     */
    public AgiHttpServletRequest getCurrentRequest()
    {
        return m_ParentPage == null ? m_CurrentRequest : m_ParentPage.getCurrentRequest();
    }

	public AgiHttpServletResponse getCurrentResponse()
	{
		return m_ParentPage == null ? m_CurrentResponse : m_ParentPage.getCurrentResponse();
	}

	private AgoEditBuffer getCurrentResponseJavaScript()
	{
		return m_ParentPage == null ? m_CurrentResponseJavaScript : m_ParentPage.getCurrentResponseJavaScript();
	}

	public String getDatabase()
	{
		return m_database;
	}

	public URL getDatabaseURL()
	{
		AgiHttpServletRequest req=getCurrentRequest();
		return req != null ? req.getDatabaseURL() : null;
	}

	public boolean getEmbedHTMLInTable()
	{
		return m_EmbedHTMLInTable;
	}

	public boolean getEnableGenerateScript()
	{
		return m_EnableGenerateScript;
	}

	public boolean getEnableHTMLGeneration()
	{
		return m_EnableHTMLGeneration;
	}

	public boolean getEnableHistoryFixup()
	{
		return m_EnableHistoryFixup;
	}

	/**
	 * Java converter name for the form data encoding, or null when none is set.
	 */
	public String getFormDataCharConverter()
	{
		return m_FormDataCharEncoding == null ? null : StringMisc.getEncodingName(m_FormDataCharEncoding);
	}

	public String getFormDataCharEncoding()
	{
		return m_FormDataCharEncoding;
	}

	public AgpTag getFormTag()
	{
		AgpTag tag=null;
		if (m_ParentPage != null)
		tag=m_ParentPage.getFormTag();
		if (tag != null)
		return tag;
		return m_FormTag;
	}

	public AgpFrame getFrame(String name)
	{
		AgiPageControl ctrl=getControl(name);
		if (ctrl == null)
		return null;
		if ((ctrl instanceof AgpFrame) == false)
		return null;
		return (AgpFrame)ctrl;
	}

	public AgpTag getHeadTag()
	{
		AgpTag tag=null;
		if (m_ParentPage != null)
		tag=m_ParentPage.getHeadTag();
		if (tag != null)
		return tag;
		return m_HeadTag;
	}

    /**
     * Returns the first image map whose NAME matches case-insensitively, or null. The variable is
     * reset after each non-matching map so that a miss ends as null.
     */
    AgpImageMap getImageMapByName(String mapname)
    {
		AgpImageMap im=null;
		String strImageMapName;
		int n=m_controlList.length;
		for (int i=0;i<n;++i)
		{
		    if (m_controlList[i] instanceof AgpImageMap)
		    {
				im=(AgpImageMap)m_controlList[i];
				strImageMapName=im.getStringProperty("NAME");
				if (strImageMapName != null &&
					strImageMapName.equalsIgnoreCase(mapname))
					break;
				im = null;
		    }
		}
		return im;
	}

	public long getLastModified()
	{
		return m_LastModified;
	}

	public Locale getLocale()
	{
		return m_clientLocale != null ? m_clientLocale : Locale.getDefault();
	}

	/**
	 * Marking the slot notified keeps notifyUnpostedControls from also sending it an empty
	 * notification this request.
	 */
	private AgiPageControl getNotifiedControl(int nSlotNum)
	{
		//Get the control, mark it as notified, and return it.
		m_controlflags[nSlotNum]|=FLAG_NOTIFIED;
		return m_controlList[nSlotNum];
	}

	/**
	 * Resolves pathInfo with fullUrlForPage against this page's database, then asks the page
	 * manager for the session-managed page at that path.
	 */
	public AgpPage getPage(String pathInfo)
		throws AgoApiException
	{
		String strPath=fullUrlForPage(m_database,pathInfo);

		AgiPageManager mgr = null;
		mgr = m_pagemanager;
		AgpPage children=mgr.getSessionManagedPage(strPath);

		return children;
	}

	public AgiPageManager getPageManager()
	{
		return m_pagemanager;
	}

	/**
	 * Prefers the URL of this page's own current request.
	 */
	public URL getPageURL()
	{
		AgiHttpServletRequest req=m_CurrentRequest;
		URL u;
		if (req != null)
		{
		try
		{
			StringBuffer sb=HttpUtils.getRequestURL((HttpServletRequest)m_CurrentRequest);
			u=AgoURLHelper.createAgHttpURL(sb.toString());
			return u;
		}
		catch (MalformedURLException e)
		{
		}
		}
		// Otherwise a URL is built once from the database URL and page path, then cached.
		if (m_CanonicalURL == null)
		{
		try
		{
			m_CanonicalURL=new URL(getDatabaseURL(),m_Path,AgoURLStreamHandlerFactory.getURLStreamHandler(getDatabaseURL().getProtocol()));
		}
		catch (MalformedURLException e)
		{
			Assert.condition("Page could not return valid URL");
		}
		}
		return m_CanonicalURL;
	}

	public URL getPageURL(String strPath)
	{
		return getPageURL(strPath, null, null, null);
	}

	/**
	 * Tries strPath as an absolute URL first. If that fails, it is resolved against the request
	 * base, with "w:page" rewritten to "/w/" plus the pages path plus "page". Returns null when no
	 * URL can be formed.
	 */
	public URL getPageURL(String strPath, String p_query, String p_orderBy, Hashtable hParms)
	{
		URL u;
		try
		{
			u = AgoURLHelper.createAgHttpURL(strPath);
		}
		catch (MalformedURLException e)
		{
			u = getRequestBaseURL();
			if (u == null)
				return null;
			int iColon=strPath.indexOf(':');
			String relFile;
			if (iColon != -1)
			{
				String w=strPath.substring(0,iColon);
				strPath=strPath.substring(iColon+1);
				AgoEditBuffer eb=new AgoEditBuffer();
				eb.append('/');
				eb.append(w);
				eb.append('/');
				eb.append(AGC.getPagesPath());
				eb.append(strPath);
				relFile=eb.toString();
			}
			else
				relFile=strPath;
			try
			{
				u=new URL(u,relFile,AgoURLStreamHandlerFactory.getURLStreamHandler(u.getProtocol()));
			}
			catch (MalformedURLException e1)
			{
				return null;
			}
		}
		// With no query, order-by or extra parameters, the URL is returned as resolved.
		if (p_query == null && p_orderBy == null && hParms == null)
			return u;
		String newpath;
		try
		{
			AgoEditBuffer eb=new AgoEditBuffer(u.toString());
			if (p_query != null)
			{
				// Each appended parameter starts with '?' when the URL has none yet and '&'
				// otherwise, so query and order-by together give "?query=..&order-by=..".
				eb.append(eb.indexOf('?',0) == -1 ? '?' : '&');
				eb.append(QUERY);
				eb.append('=');
				eb.append(AgoHTTPHelper.escape(p_query));
			}
			if (p_orderBy != null)
			{
				eb.append(eb.indexOf('?',0) == -1 ? '?' : '&');
				eb.append(ORDERBY);
				eb.append('=');
				eb.append(AgoHTTPHelper.escape(p_orderBy));
			}
			if (hParms != null)
			{
				AgoEditBuffer parambuf=encodeRequestParams(hParms);
				if (parambuf != null && parambuf.length() > 0)
				{
					eb.append(eb.indexOf('?',0) == -1 ? '?' : '&');
					eb.append(parambuf.toString());
				}
			}
			newpath=eb.toString();
			u=AgoURLHelper.createAgHttpURL(newpath);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		return u;
	}

	public AgpPage getParentPage()
	{
		return m_ParentPage;
	}

	public String getPath()
	{
		return m_Path;
	}

	public String getPrefix()
	{
		return "Page";
	}

	public Object getProperty(String name)
	{
		return m_Properties.get(name);
	}

    public AgiBindingManagerOwner getProxyParent()
	{
		return getParentPage();
	}

	/**
	 * Resolves the servlet path against the full request URL, which leaves out path info and
	 * query. It is always computed from the topmost page's request.
	 */
	private URL getRequestBaseURL()
	{
		if (m_ParentPage != null)
			return m_ParentPage.getRequestBaseURL();
		AgiHttpServletRequest req=getCurrentRequest();
		if (req == null)
		return null;
		try
		{
			URL reqURL=AgoURLHelper.createAgHttpURL(HttpUtils.getRequestURL((HttpServletRequest)req).toString());
			String path=((HttpServletRequest)req).getServletPath();
			return new URL(reqURL,path,AgoURLStreamHandlerFactory.getURLStreamHandler(reqURL.getProtocol()));
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public Object getResourceData()
	{
		return m_resource;
	}

	public ServletConfig getServletConfig()
	{
		return m_servletconfig;
	}

	public String getServletInfo()
	{
		return m_Name;
	}

	/**
	 * Uses getSession(false), so no session is created. Returns null when there is no request or
	 * no session.
	 */
	public Object getSessionValue(String strName)
	{
		Object value;
		AgiHttpServletRequest req;
		HttpSession session;

		if ((req=getCurrentRequest()) != null &&
			(session=((HttpServletRequest)req).getSession(false)) != null)
		value=session.getValue(strName);
		else
		value=null;

		return value;
	}

	char[] getSource()
	{
		return m_SourceCharArray;
	}

	public TableDataStore getTableDataStore()
	{
		return agData.getTableDataStore();
	}

	/**
	 * Collects child controls that use a table data store. Returns null instead of an empty vector
	 * when none qualify.
	 */
	public Vector getTableDataStoreChildren()
	{
		Vector tdsUserList = new Vector();

		int i, n;
		i = 0;
		n = m_controlList.length;

		for (i=0;i<n;++i)
		{

			AgiPageControl control=m_controlList[i];

			// each of the children of the AgpPage may or may not implement TableDataStoreUser.

			if ( control instanceof TableDataStoreUser )
			{
			TableDataStoreUser tdsUser = (TableDataStoreUser)control;

				// During a refresh, controls that are link bound in the binding manager are left
				// out.
				if (tdsUser.usingTableDataStore() &&
					(m_inRefresh == false ||
				 agDataMgr.isLinkBound(control) == false))
					tdsUserList.addElement(tdsUser);
			}

		}

		if (tdsUserList.size() == 0)
			return null;

		return tdsUserList;
	}

	public String getTableDataStoreDatabase()
	{
		return m_database;
	}

	public String getTableDataStoreName()
	{
		return m_Name;
	}

	public AgpTag getTag(String name)
	{
		AgiPageControl ctrl=getControl(name);
		if (ctrl == null)
		return null;
		if ((ctrl instanceof AgpTag) == false)
		return null;
		return (AgpTag)ctrl;
	}

	public String getTimeZoneID()
	{
		return m_clientTimeZone;
	}

	/**
	 * Walks parent links up to the page whose parent is null.
	 */
	public AgpPage getTopmostPage()
	{
		AgpPage page=this,parent;
		while (true)
		{
			parent=page.m_ParentPage;
			if (parent == null)
			break;
			page=parent;
		}
		return page;
	}

	public boolean getUrlQueryMode()
	{
		return m_urlquerymode;
	}

	/**
	 * Only the topmost page's flag counts; setUseMultipartFormData pushes the value up the chain.
	 */
	public boolean getUseMultipartFormData()
	{
		if (m_ParentPage != null)
			return m_ParentPage.getUseMultipartFormData();
		else
			return m_UseMultipartFormData;
	}

	public String getUser()
	{
		return getPageManager().getUser();
	}

	public String getUserAgent()
	{
		AgiHttpServletRequest req=getCurrentRequest();
		if (req == null)
		return null;
		return ((HttpServletRequest)req).getHeader("user-agent");
	}

	public void globalValidationFailed (AgoPropertyChangeEvent event)
		throws AgoValidationException
	{
		return;
	}

	public void globalValidationTest ()
		throws AgoValidationException
	{
		return;
	}

	public boolean handlePageException(Exception ex,AgiHttpServletRequest request,
		AgiHttpServletResponse response)
	{
		return false;
	}

	/**
	 * Called by service when a posted state code differs from the page's. The default MISMATCH_GET
	 * makes service ignore the posted values; MISMATCH_POST makes it process them and notify
	 * unposted controls.
	 */
	public int handleStateMismatch() throws AgoException
	{
		return MISMATCH_GET;
	}

	public boolean hasServicedRequest()
	{
		return m_neverloaded == false;
	}

	public void init() throws Exception
	{
	}

	public void init(ServletConfig servletconfig)
	{
		m_servletconfig = servletconfig;
	}

	public void initAsMainPage(MetaData datasources)
		throws AgoException
	{
		//Push everybody in the tree to get tds from my datasources, and points back to me.
		TableDataStore.initHierarchy(this, datasources);
	}

	/**
	 * Builds the form tags from the body tag's $FORMTYPE. Null or NONE gives no form and no
	 * namespaces. THIS gives a namespaced POST back to this page, and URL gives a form with a
	 * configurable action, target and method. Any other value, or THIS or URL on an empty form,
	 * leaves the previous tags and namespace setting in place.
	 */
	protected void initFormTag()
	{
		AgpTag bodytag;
		String formtype;
		String formmethod, formaction=null, formtarget;

		if (m_BodyTag == null)
			return;

		bodytag=m_BodyTag;
		// If the page is empty (only has image map, buttons etc. which generate
		// their own navigation), don't bother emitting any forms.

		boolean isEmptyForm=isEmptyForm();

		formtype=bodytag.getStringProperty("$FORMTYPE");
		if (formtype == null)
		{
			m_FormTag=null;
			m_FormEndTag=null;
			m_EnableNameSpace=false;
		}
		else if (formtype.equalsIgnoreCase("THIS") && isEmptyForm == false)
		{
			m_FormTag=new AgpTag();
			m_FormTag.setTagName("FORM");
			m_FormTag.setProperty("NAME","AG");
			m_FormTag.setProperty("METHOD","POST");

			// The action is this page's URL plus the current query string, passed through the
			// response's encodeURL, so service rebuilds it on every request.
			formaction=getPageURL().toString();
			String querystring=((HttpServletRequest)getCurrentRequest()).getQueryString();
			if (querystring != null && querystring.length() > 0)
				formaction=new StringBuffer(String.valueOf(formaction)).append("?").append(querystring).toString();
			formaction=
			((HttpServletResponse)getCurrentResponse()).encodeURL(formaction);
			m_FormTag.setProperty("ACTION",formaction);

			m_FormEndTag=new AgpTag();
			m_FormEndTag.setTagName("/FORM");

			m_EnableNameSpace=true;
		}
		else if (formtype.equalsIgnoreCase("URL") && isEmptyForm == false)
		{
			// The URL type never sets namespaces, so posted field names carry no slot prefix.
			m_FormTag=new AgpTag();
			m_FormTag.setTagName("FORM");

			m_FormTag.setProperty("NAME","AG");

			formaction=bodytag.getStringProperty("$FORMACTION");
			if (formaction != null)
			{
			AgiHttpServletResponse resp=getCurrentResponse();
			formaction=((HttpServletResponse)resp).encodeURL(formaction);
			m_FormTag.setProperty("ACTION",formaction);
			}

			formtarget=bodytag.getStringProperty("$FORMTARGET");
			if (formtarget != null)
			m_FormTag.setProperty("TARGET",formtarget);

			formmethod=bodytag.getStringProperty("$FORMMETHOD");
			if (formmethod != null)
			m_FormTag.setProperty("METHOD",formmethod);

			m_FormEndTag=new AgpTag();
			m_FormEndTag.setTagName("/FORM");

			m_EnableNameSpace=false;
		}
		else if (formtype.equalsIgnoreCase("NONE"))
		{
			m_FormTag=null;
			m_FormEndTag=null;
			m_EnableNameSpace=false;
		}

		if (formaction != null)
		{
			try
			{
			URL url=new URL(formaction);
			m_FormTag.setProperty("ACTION",url.getFile());
			}
			catch (MalformedURLException e)
			{
			}
		}

		// Only a plain ENCTYPE is set here; setUseMultipartFormData adds the charset when called.
		if (m_FormTag != null && m_UseMultipartFormData)
			m_FormTag.setProperty("ENCTYPE","multipart/form-data");
	}

	public void initTableDataStore(
	TableDataStoreUser topLevel,
	AgiDataSource dataSource,
	String rowKeyPrefix)
	throws AgoException
	{
	agData.initTableDataStore(topLevel, dataSource, rowKeyPrefix);
	}

	/**
	 * Routes path info addressed to a slot. A subpage receives it with this page's prefix
	 * stripped, so "S2_5_" passes "5_" to slot 2, and a servlet control is serviced with the
	 * current request. Otherwise the processPathInfo hook decides, and its exceptions are wrapped
	 * in AgoPageWrapperException.
	 */
	protected boolean internalProcessPathInfo(String pathInfo)
		throws ServletException,IOException
	{
		if (pathInfo == null)
			return false;
		boolean handled=false;
		AgiPageControl control=getControlByNameSpace(pathInfo);
		if (control != null)
		{
			if (control instanceof AgpPage)
			{
				AgpPage page=(AgpPage)control;
				handled=page.internalProcessPathInfo(stripNameSpace(pathInfo));
			}
			else if (control instanceof Servlet)
			{
				Servlet servlet=(Servlet)control;
				servlet.service(getCurrentRequest(),getCurrentResponse());
				handled=true;
			}
		}
		if (handled)
			return true;
		try
		{
		return processPathInfo(pathInfo);
		}
		catch (Exception ex)
		{
		throw new AgoPageWrapperException(ex);
		}
	}

	/**
	 * Forwards to the current request; without a request, the call throws
	 * AgoUnsupportedOperationException.
	 */
	public Serializable invokeBusinessObject(String objectName)
		throws AgoUnsupportedOperationException, Exception
	{
	AgiHttpServletRequest req;
	
	if ((req=getCurrentRequest()) != null)
		return req.invokeBusinessObject(objectName);
	else
		throw new AgoUnsupportedOperationException();
	}

	public Serializable invokeBusinessObject(String objectName, Serializable params)
		throws AgoUnsupportedOperationException, Exception
	{
	AgiHttpServletRequest req;
	
	if ((req=getCurrentRequest()) != null)
		return req.invokeBusinessObject(objectName,params);
	else
		throw new AgoUnsupportedOperationException();
	}

	public boolean isCSSPCompatible()
	{
		return isIE4CSSCompatible();
	}

	/**
	 * True only when the user agent contains one of the three listed version tokens; a missing
	 * header gives false.
	 */
	public boolean isECMAScriptCompatible()
	{
		String user_agent = getUserAgent();
		if (user_agent == null) return false;
		if (user_agent.indexOf("Mozilla/3") == -1 &&
			user_agent.indexOf("Mozilla/4") == -1 &&
			user_agent.indexOf("Mozilla/5") == -1)
			return false;
		return true;
	}

	/**
	 * True when no rendered slot (bit 8) is a form input, applet, object, upload or view panel
	 * with HTML generation on, and no such subpage holds one. initFormTag uses this to skip
	 * emitting a form.
	 */
	private boolean isEmptyForm()
    {
		int i, n;
		n=m_controlList.length;
		for (i=0;i<n;++i)
	{
			if ((m_controlflags[i]&8) != 0)
			{
				AgiPageControl control=m_controlList[i];

				if (control instanceof AgpButton ||
					control instanceof AgpButtonRadio ||
					control instanceof AgpButtonImage ||
					control instanceof AgpButtonCheck ||
					control instanceof AgpChoice ||
					control instanceof AgpList ||
					control instanceof AgpApplet ||
					control instanceof AgpObject ||
					control instanceof AgpFileUpload ||
					control instanceof AgpTextArea ||
					control instanceof AgpTextField ||
					control instanceof AgpViewPanel)
				{
					AgpControlBase controlBase=(AgpControlBase)control;
					if (controlBase.getEnableHTMLGeneration())
						return false;
				}
				else if (control instanceof AgpPage && ((AgpPage)control).isEmptyForm() == false)
					return false;
			}
		}
		return true;
	}

	public boolean isIE4CSSCompatible()
	{
		String user_agent = getUserAgent();
		if (user_agent == null)
		return false;
		if (user_agent.indexOf("MSIE 4") == -1 && user_agent.indexOf("MSIE 5") == -1)
		return false;
		return true;
	}

	/**
	 * An agent that passes isIE4CSSCompatible is excluded, even if it also carries a listed
	 * version token.
	 */
	public boolean isNS4LayerCompatible()
	{
		if (isIE4CSSCompatible())
			return false;
		String user_agent = getUserAgent();
		if (user_agent == null)
		return false;
		if (user_agent.indexOf("Mozilla/4") == -1 && user_agent.indexOf("Mozilla/5") == -1)
		return false;
		return true;
	}

	/**
	 * Compares the Referer header, with its query stripped, to getPageURL using URL.sameFile. A
	 * missing or malformed header gives false.
	 */
	private boolean isSameReferringPage(HttpServletRequest request)
	{
		boolean bRet;
		String referer;
		URL referringURL;
		int hookpos;

		bRet = false;
		referer = request.getHeader("referer");

		if (referer != null)
		{
			//strip off query parms.
			hookpos = referer.indexOf('?');
			if (hookpos != -1)
			referer = referer.substring(0,hookpos);

			try
			{
			referringURL=AgoURLHelper.createAgHttpURL(referer);
			bRet = referringURL.sameFile(getPageURL());
			}
			catch (MalformedURLException e)
			{
			}
		}
		return bRet;
	}

	/**
	 * Decodes up to htmlsize characters. A short stream ends the loop early, and the buffer length
	 * is the count actually read. Controls come from the optional object stream before parsing.
	 */
	public void loadPage(AgpPage parent, InputStream htmlsrc, ObjectInputStream controlStream,int htmlsize)
		throws Exception
	{
		m_ParentPage=parent;
		int i,n;
		try
		{
			InputStreamReader isr;
			if (m_InputCharConverter == null)
				isr=new InputStreamReader(htmlsrc);
			else
				isr=new InputStreamReader(htmlsrc,m_InputCharConverter);
			m_SourceCharArray=new char[htmlsize];
			for (i=0;i<htmlsize;)
			{
				n=isr.read(m_SourceCharArray,i,htmlsize-i);
				if (n == -1)
					break;
				i+=n;
			}
		}
		catch (Exception e)
		{
			// A decoding failure drops the configured converter so that later loads use the
			// platform default, then rethrows the exception.
			m_InputCharConverter = null;
			throw e;
		}
		m_Source=new CharBuffer(m_SourceCharArray,i);
		if (controlStream != null)
			m_Controls=(AgpControls)controlStream.readObject();
		loadPageHelper();
	}

	public void loadPage(AgpPage parent, String strHTML)
		throws Exception
	{
		m_ParentPage=parent;
		m_SourceCharArray=strHTML.toCharArray();

		m_Source=new CharBuffer(m_SourceCharArray, m_SourceCharArray.length);

		loadPageHelper();
	}

	/**
	 * Parses the source into elements and head/body tags, then sizes the per-slot arrays to the
	 * element count. It precomputes "S<i>_" names and builds the name lookup before calling the
	 * init hook, so init sees a fully indexed page. Slot flags stay zero until notifyPageLoaded
	 * runs.
	 */
	private void loadPageHelper()
		throws Exception
	{
		AgpPageLoader loader=new AgpPageLoader();

		Vector elements=new Vector();

		loader.parseHTML(this,m_Source,elements);

		m_HeadTag=loader.getHeadTag();
		m_HeadEndTag=loader.getHeadEndTag();

		m_BodyTag=loader.getBodyTag();
		m_BodyEndTag=loader.getBodyEndTag();

		int i, count;

		count=elements.size();

		m_controlList=new AgiPageControl[count];
		elements.copyInto(m_controlList);

		m_controlflags=new int[count];

		m_submitprocessors=new Vector();
		m_localcontrolnames=new String[count];

		AgoEditBuffer eb=new AgoEditBuffer();

		for (i=0;i<count;++i)
		{
			eb.reset("S");
			eb.append(i);
			eb.append('_');
			m_localcontrolnames[i]=eb.toString();
		}

		createControlNameLookup();

		init();
	}

	private String lookupControlName(AgiPageControl control)
	{
		String name=(String)m_ControlNameLookup.get(control);
		return name == null ? "" : name;
	}

	/**
	 * Pre-increments the topmost page's counter, so every form in a page tree shares one sequence:
	 * the first render writes 1, the next writes 2.
	 */
	private int nextStateCode()
	{
		int nStateCode;

		if (m_ParentPage == null)
		nStateCode=(++m_pageStateCode);
		else
		nStateCode=m_ParentPage.nextStateCode();

		return nStateCode;
	}

	void notifyPageGenerateBegin()
	throws ServletException
	{
		try
		{
		pageGenerateBegin();
		}
		catch (Exception ex)
		{
		throw new AgoPageWrapperException(ex);
		}
	}

	/**
	 * Fills each slot's flags from the low 16 bits the control returns, plus type flags, and
	 * initialises servlet controls with this page's config. It returns 11, which is 1|2|8, so a
	 * parent calls this page's request begin and end and renders it, but gives it no unposted
	 * notification.
	 */
	public final int notifyPageLoaded(AgpPage parentpage,AgiHttpServletRequest req,AgiHttpServletResponse resp) throws IOException,ServletException
	{
		m_ParentPage=parentpage;
		int i, n;
		n=m_controlList.length;
		for (i=0;i<n;++i)
		{
			AgiPageControl control=m_controlList[i];
			// Masking to 0xffff keeps a control's return value from setting any of the FLAG_ bits.
			m_controlflags[i]=0xffff&control.notifyPageLoaded(this,req,resp);
			if (control instanceof AgpPage)
				m_controlflags[i]|=FLAG_SUBPAGE;
			if (control instanceof Servlet)
			{
				((Servlet)control).init(m_servletconfig);
				m_controlflags[i]|=FLAG_SERVLET;
			}
			if (control instanceof AgpHTMLControl)
				m_controlflags[i]|=FLAG_HTMLCONTROL;
			// Set the need cleanup bit.
			if (control instanceof AgiPageCleanup)
				m_controlflags[i]|=FLAG_NEEDS_CLEANUP;

			if (control instanceof AgpViewPanel)
				m_controlflags[i] |= FLAG_VIEW;
		}
		return 11;
	}

	/**
	 * Calls request begin on slots with bit 1, then resets radio groups and runs the
	 * pageRequestBegin hook. Hook exceptions are wrapped in AgoPageWrapperException.
	 */
	public final void notifyPageRequestBegin(AgiHttpServletRequest request, AgiHttpServletResponse response)
		throws IOException, ServletException
	{
		int i, n;
		n=m_controlList.length;
		for (i=0;i<n;++i)
		{
			if ((m_controlflags[i]&1) != 0)
				m_controlList[i].notifyPageRequestBegin(request,response);
		}
		try
		{
		beginRadioRequest();
		pageRequestBegin(request,response);
		}
		catch (Exception ex)
		{
		throw new AgoPageWrapperException(ex);
		}
	}

	/**
	 * Calls request end on slots with bit 2, then the pageRequestEnd hook, wrapping its
	 * exceptions.
	 */
	public final void notifyPageRequestEnd(AgiHttpServletRequest request, AgiHttpServletResponse response)
		throws IOException, ServletException
	{
		int i, n;
		n=m_controlList.length;
		for (i=0;i<n;++i)
		{
			if ((m_controlflags[i]&2) != 0)
			m_controlList[i].notifyPageRequestEnd(request,response);
		}
		try
		{
		pageRequestEnd(request,response);
		}
		catch (Exception ex)
		{
		throw new AgoPageWrapperException(ex);
		}
	}

	/**
	 * Passes the value to the control under its name with the slot prefix removed. A file upload
	 * is notified only for a non-empty value, with MIME type and bytes fetched by the
	 * page-qualified field name, and it never yields a submit processor.
	 */
	private AgiPageSubmitProcessor notifyPostValue(AgiPageControl control,String name,String value)
		throws IOException,ServletException
	{
		String strippedname=stripNameSpace(name);
		AgiPageSubmitProcessor obj=null;
		if (control instanceof AgpFileUpload)
		{
			if (StringMisc.isEmpty(value) == false)
			{
                String qname=new StringBuffer(String.valueOf(m_mynamespace)).append(name).toString();
                AgiHttpServletRequest req=getCurrentRequest();
                String mimetype=req.getFileContentType(qname);
                byte[] content=req.getFileContent(qname);
                ((AgpFileUpload)control).notifyPostValue(strippedname,value,mimetype,content);
			}
		}
		else
			obj=control.notifyPostValue(strippedname,value);
		return obj;
	}

	/**
	 * Finds the slot from the name, marks it notified and forwards the value. A name without a
	 * valid slot returns null. For example, "S3_5_x" sends "5_x" to slot 3.
	 */
	public AgiPageSubmitProcessor notifyPostValue(String name,String value)
		throws IOException,ServletException
	{
		//Get the control off of the page.
		int nSlotNum = getControlIndexByNameSpace(name);

		//Now, notify the control that someone has posted a value.
		if (nSlotNum != -1)
			return notifyPostValue(getNotifiedControl(nSlotNum),name,value);
		else
			return null;
	}

	/**
	 * Same as the single-value form, for parameters that arrive with several values.
	 */
	public AgiPageSubmitProcessor notifyPostValues(String name,String[] values)
		throws IOException,ServletException
	{
		//Get the control off of the page.
		int nSlotNum = getControlIndexByNameSpace(name);

		//Now, notify the control that someone has posted a value.
		if (nSlotNum != -1)
		{
			//Strip off the Slot
			String strippedname = stripNameSpace(name);
			AgiPageControl control = getNotifiedControl(nSlotNum);
			return control.notifyPostValues(strippedname,values);
		}
		else
			return null;
	}

	/**
	 * Walks subpages and HTML control content recursively. Any control still flagged for unposted
	 * notification, and not notified this request, gets notifyPostValue with null name and value,
	 * and any submit processor it returns is collected.
	 */
	private void notifyUnpostedControls(Vector submitprocessors)
		throws IOException,ServletException
	{
		int i, n;
		AgiPageControl c;
		n=m_controlflags.length;
		for (i=0;i<n;++i)
		{
			c=m_controlList[i];
			if ((m_controlflags[i]&FLAG_SUBPAGE) != 0)
			((AgpPage)c).notifyUnpostedControls(submitprocessors);
			else
			{
			if ((m_controlflags[i]&FLAG_HTMLCONTROL) != 0)
			{
				AgpPage subpage=((AgpHTMLControl)c).getContent();
				if (subpage != null)
				subpage.notifyUnpostedControls(submitprocessors);
			}
			else
			{
				// View panels are always notified with nulls here, whether or not they received a
				// value.
				if ((m_controlflags[i]&FLAG_VIEW) != 0)
				{
				AgpViewPanel view=(AgpViewPanel)c;
				view.notifyPostValue(null,null);
				}
				else if ((m_controlflags[i]&NEED_NOTIFY_MASK) == 4)
				{
				AgiPageSubmitProcessor sp=notifyPostValue(c,null,null);
				if (sp != null)
					submitprocessors.addElement(sp);
				}
			}
			}
		}
	}

	protected void outputFormEndTag(PrintWriter writer) throws IOException,ServletException
	{
		if (m_FormEndTag != null)
			m_FormEndTag.generateHTML(null,writer);
	}

	/**
	 * Writes the form tag, then the hidden AgEvtSrc field filled in by com_syrorio_submit, then
	 * the state code field with a fresh nextStateCode value.
	 */
	protected void outputFormTag(PrintWriter writer) throws IOException,ServletException
	{
		if (m_FormTag != null)
		{
			m_FormTag.generateHTML(null,writer);

			writer.write("<INPUT TYPE=HIDDEN NAME=\"AgEvtSrc\" VALUE=\"\">");

			writer.write("<INPUT TYPE=HIDDEN NAME=\"");
			writer.write(STATECODE);
			writer.write("\" VALUE=\"");
			writer.write(String.valueOf(nextStateCode()));
			writer.write("\">");
		}
	}

	/**
	 * Renders the whole page as the topmost page. Script handlers are set first, image maps are
	 * prepared, and then flagged slots are written with "S<i>_" names or control names.
	 */
	private void outputPage(PrintWriter writer)
		throws IOException, javax.servlet.ServletException
	{
		if (m_EnableHTMLGeneration == false)
			return;
		String namespace;
		int i, n;
		setupScriptEventHandlers(null);
		notifyPageGenerateBegin();
		AgiPageControl control;
		n=m_controlList.length;
		// Prethinking phase; can't generate HTML yet, as there can be
		// references still, esp. for color params.
		for (i=0;i<n;++i)
		{
			control=m_controlList[i];
			if (control instanceof AgpImageMap)
			{
				AgpImageMap im=(AgpImageMap)control;
				if (m_EnableNameSpace)
				namespace=m_localcontrolnames[i];
				else
				namespace=lookupControlName(control);
				im.updateProperties(namespace);
			}
		}
		for (i=0;i<n;++i)
		{
			if ((m_controlflags[i]&8) != 0)
			{
				control=m_controlList[i];
				if (m_EnableNameSpace)
				namespace=m_localcontrolnames[i];
				else
				namespace=lookupControlName(control);
				if (control instanceof AgpContainer)
				{
					AgpContainer container=(AgpContainer)control;
					// Top-level containers use "S" as master namespace, which matches
					// m_localcontrolnames.
					generateHTMLForContainer(container,"S",namespace,writer);
					i=container.m_EndIndex;
				}
				else if (control == m_HeadTag)
				control.generateHTML(namespace,writer);
				else if (control == m_HeadEndTag)
				{
					// The generated script is written just before the head end tag, and only for
					// agents that pass isECMAScriptCompatible.
					if (m_EnableGenerateScript)
					{
						if (isECMAScriptCompatible())
						outputScript(writer);
					}
					control.generateHTML(namespace,writer);
				}
				else if (control == m_BodyTag)
				{
					// The body's onload calls com_syrorio_onBodyLoad only when script is
					// generated; otherwise any onload is removed.
					if (isECMAScriptCompatible() && getEnableGenerateScript())
						((AgpTag)control).setProperty("onload","com_syrorio_onBodyLoad();");
					else
						((AgpTag)control).setProperty("onload",null);
					control.generateHTML(namespace,writer);
					// The form opens right after the body tag and closes just before the body end
					// tag, so every rendered control sits inside it.
					outputFormTag(writer);
				}
				else if (control == m_BodyEndTag)
				{
					outputFormEndTag(writer);
					control.generateHTML(namespace,writer);
				}
				else
					control.generateHTML(namespace,writer);
			}
		}
	}

	/**
	 * Writes a minimal page in the body tag's colors. Its script steps back one history entry when
	 * the POST came from this same page, or otherwise replaces the location with the page URL's
	 * file part.
	 */
	private void outputReloadScript(PrintWriter writer, boolean bSamePage)
	{
		writer.write("\n<HTML><HEAD></HEAD><BODY");
		if (m_BodyTag != null)
		{
			String bgcolor=m_BodyTag.getStringProperty("BGCOLOR");
			if (bgcolor != null)
				writer.write(new StringBuffer(" BGCOLOR=\"").append(bgcolor).append("\"").toString());
			String background=m_BodyTag.getStringProperty("BACKGROUND");
			if (background != null)
				writer.write(new StringBuffer(" BACKGROUND=\"").append(background).append("\"").toString());
		}
		writer.write("><SCRIPT>");

		if (bSamePage)
			writer.write("\nwindow.history.go(-1);");
		else
		{
			writer.write("\nwindow.location.replace(\"");
			writer.write(getPageURL().getFile());
			writer.write("\");");
		}
			writer.write("\n</SCRIPT></BODY></HTML>");
	}

	/**
	 * Writes the script block: an empty page constructor, all functions, and the initializers,
	 * which open com_syrorio_onBodyLoad on the topmost page. It then adds the writeScript text and
	 * finally the brace that closes that function.
	 */
	protected void outputScript(PrintWriter writer)
		throws IOException,ServletException
	{
		if (m_EnableGenerateScript == false)
			return;
		writer.write("\n<SCRIPT>");
		writer.write("\n<!--");
		writer.write("\nfunction com_syrorio_AgpPage()");
		writer.write("\n{");
		writer.write("\n}");
		Hashtable all_funcnames=new Hashtable();
		generateScriptFunctions(all_funcnames,"S",writer);
		generateScriptInitializers("Page","S",writer);
		if (m_CurrentResponseJavaScript.length() > 0)
			m_CurrentResponseJavaScript.writeChars(writer);
		writer.write("\n}");
		writer.write("\n//-->");
		writer.write("\n</SCRIPT>\n");
	}
	protected void pageGenerateBegin()
		throws Exception
	{
	}

	protected void pageLoaded(AgiHttpServletRequest request,AgiHttpServletResponse response) throws Exception
	{
	}

	protected void pageRequestBegin(AgiHttpServletRequest request,AgiHttpServletResponse response) throws Exception
	{
	}

	protected void pageRequestEnd(AgiHttpServletRequest request,AgiHttpServletResponse response) throws Exception
	{
	}

	protected boolean processPathInfo(String pathInfo) throws Exception
	{
		return false;
	}

	/**
	 * Cleans up the data binding, then each slot: subpages recursively, servlet controls through
	 * destroy, and cleanup controls through cleanup. Each slot's exception is caught, so one
	 * failure does not stop the rest. The destroy hook runs last.
	 */
	public final void reallyDestroy()
	{
		int i, n;
		agData.cleanup();
		n=m_controlList.length;
		for (i=0;i<n;++i)
	{
	try
	{
	if ((m_controlflags[i]&FLAG_SUBPAGE) != 0)
	{
		AgpPage page=(AgpPage)m_controlList[i];
		page.reallyDestroy();
	}
			else if ((m_controlflags[i]&FLAG_SERVLET) != 0)
			{
		Servlet servlet=(Servlet)m_controlList[i];
		servlet.destroy();
	}
			else if ((m_controlflags[i]&FLAG_NEEDS_CLEANUP) != 0)
			{
				AgiPageCleanup cleanup=(AgiPageCleanup)m_controlList[i];
				cleanup.cleanup();
		}
	}
	catch (Exception e)
	{
	}
		}
		m_resource=null;
		destroy();
	}

	/**
	 * Resolves pathInfo the same way getPage does, then removes that session-managed page from the
	 * manager.
	 */
	public void removePage(String pathInfo)
		throws AgoApiException
	{
		String strPath=fullUrlForPage(m_database,pathInfo);

		m_pagemanager.removeSessionManagedPage(strPath);
	}

	public void removeSessionValue(String strName)
	{
		AgiHttpServletRequest req;
		HttpSession session;
		if ((req=getCurrentRequest()) != null &&
			(session=((HttpServletRequest)req).getSession(false)) != null)
		session.removeValue(strName);
	}

	/**
	 * Handles one request in this order: first-request setup, form tag, path info (which may end
	 * the request), query and data sources, POST state check, begin events, posted values, submit
	 * processors and expressions. Then it writes the page, a reload script, or nothing when
	 * redirecting or forwarded, and finishes with request end events. AgoException becomes
	 * AgoServletException.
	 */
	public synchronized void service(ServletRequest request, ServletResponse response)
		throws ServletException,IOException
	{
		boolean invalid_history=false;
		boolean processRequestParams = true;
		boolean updateUnpostedControls = false;

		// False right after a reload script was sent. In that case the stored POST request is
		// reattached below, and no begin events or parameter handling run.
		boolean enable_events = m_OriginalPostedRequest == null;

		// this can throw an IOException
		try
		{
		m_CurrentRequest=(AgiHttpServletRequest)request;
		m_CurrentResponse=(AgiHttpServletResponse)response;

		m_CurrentRequest.getParameterAsObject("hack");

		if (m_neverloaded == true)
		{
			m_neverloaded=false;
			notifyPageLoaded(null,m_CurrentRequest,m_CurrentResponse);
		}

		Enumeration e=null;

		// Rebuilt on every request, because a THIS form's action depends on the current URL and
		// query.
		initFormTag();

		//Process path info addressed to the slots of this page.

		//Get the PathInfo.
		String pathinfo=((HttpServletRequest)m_CurrentRequest).getPathInfo();
		// The leading slash is dropped, so "/S3_" becomes "S3_".
		if (pathinfo != null && pathinfo.length() > 1)
			pathinfo=pathinfo.substring(1);
		else
			pathinfo=null;

		// A path info of just "/" is treated as no path info.
		if (internalProcessPathInfo(pathinfo))
			return;

		String query=null;
		String orderby=null;
		// An order-by without a query reuses the last query: "?query=x" and then "?order-by=name"
		// sorts query x. Any other combination stores the new query, null included.
		if (m_urlquerymode == true)
		{
			query=request.getParameter(QUERY);
			orderby=request.getParameter(ORDERBY);
			if (orderby != null && query == null)
				query=m_currentQuery;
			else
				m_currentQuery=query;
		}

		// The first request creates data sources (on the topmost page only) with the query. Later
		// GETs re-query only when a query or order-by is present, events are on, and agData has
		// properties.
		if (m_nodatasources == true)
		{
			m_nodatasources=false;
			if (m_ParentPage == null)
				m_pagemanager.createDataSources(this,query,orderby);
		}
		else
		{

		if (((HttpServletRequest)m_CurrentRequest).getMethod().equals("GET"))
		{
			// Move in the new parameters if default has been changed.
			if ((query != null || orderby != null) &&
				enable_events &&
				agData.getPropertyCount() != 0)
				agData.query(query,orderby);
			processRequestParams=true;
		}
		}

		// Every POST sets invalid_history, so a script-capable client with history fixup gets the
		// reload script instead of the page. A matching code processes values and unposted
		// controls, a mismatch defers to handleStateMismatch, and an unparsable code ignores the
		// post.
		if (((HttpServletRequest)m_CurrentRequest).getMethod().equals("POST"))
		{
			// Check to see if the AgStateCode matches the state code of the current page
			// instance.
			invalid_history=true;
			String[] ar=((ServletRequest)m_CurrentRequest).getParameterValues(STATECODE);
			// A POST without the state code field still marks the history as invalid, but leaves
			// processRequestParams true and unposted updates off.
			if (ar != null && ar[0] != null)
			{
			try
			{
				int browserState=Integer.parseInt(ar[0]);
				if (browserState == m_pageStateCode)
				{
					processRequestParams=true;
					updateUnpostedControls=true;
				}
				else
				{
					try
					{
					boolean bgoodforpost=handleStateMismatch() == MISMATCH_POST;
					processRequestParams=bgoodforpost;
					updateUnpostedControls=bgoodforpost;
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
						throw new AgoPageWrapperException(ex);
					}
				}
			}
			catch (NumberFormatException nfExp)
			{
				nfExp.printStackTrace();
				processRequestParams=false;
				updateUnpostedControls=false;
			}
			}
		}

		if (enable_events)
		{

		// Script queued in a previous request is discarded before new events can queue more.
		m_CurrentResponseJavaScript.setLength(0);

		if (m_notifyuserload)
		{
			try
			{
				m_notifyuserload=false;
				firePageLoaded(m_CurrentRequest,m_CurrentResponse);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				throw new AgoPageWrapperException(ex);
			}
		}
		notifyPageRequestBegin(m_CurrentRequest,m_CurrentResponse);
		}

		// Flags are cleared before any value is posted, so FLAG_NOTIFIED reflects only this
		// request.
		clearNotifyFlags();

		m_submitprocessors.removeAllElements();

		e=null;
		// When processRequestParams is false, no names are enumerated, so no values, unposted
		// notifications or submit processors are handled.
		if (enable_events)
		{
		if (processRequestParams)
			e=((ServletRequest)m_CurrentRequest).getParameterNames();
		}
		else
		{
		// Reattach the current request.
		m_OriginalPostedRequest.attachClient(m_CurrentRequest);
		m_CurrentRequest=m_OriginalPostedRequest;
		m_OriginalPostedRequest=null;
		}
		if (e != null)
		{
			// Names are gathered in arrays grown 100 at a time, so 150 names need one copy into
			// 200 slots. They are then trimmed to the count and sorted with compare.
			if (m_SortPostedParameters)
			{
			int block=100;
			int i;
			String[] names=new String[block];
			i=0;
			while (e.hasMoreElements())
			{
				if (i >= names.length)
				{
				String[] temp=new String[names.length+block];
				System.arraycopy(names,0,temp,0,names.length);
				names=temp;
				}
				names[i++]=(String)e.nextElement();
			}
			String[] temp=new String[i];
			System.arraycopy(names,0,temp,0,i);
			AgSort.sort(temp,false,this);
			Vector v=new Vector(i);
			for (int j=0;j<i;++j)
				v.addElement(temp[j]);
			e=v.elements();
			}
			do
			{
				// When the names run out, unposted controls are notified (only for a current post)
				// and their submit processors join the list.
				if (e.hasMoreElements() == false)
			{
				if (updateUnpostedControls)
					notifyUnpostedControls(m_submitprocessors);
				break;
				}
			AgiPageSubmitProcessor submit_processor=null;
			String name=(String)e.nextElement();
			Object valueobj=m_CurrentRequest.getParameterAsObject(name);
			// A label event link redirects to the topmost page's URL after notifying the named
			// control. It also turns off unposted updates for the whole request, even if the
			// parameter came after others.
			if (name.startsWith(AgpLabel.EVENT_LINK_PARAM) &&
				valueobj instanceof String)
			{
			// if AgpLabel throws AGEVTSRC=name, then this is not a normal link()
			// so we spoofy the redirect
			URL u=getTopmostPage().getPageURL();
			if (u != null)
				m_redirectURL=(u.toString());
			String controlName;
			if (valueobj instanceof String)
				controlName=(String)valueobj;
			else if (valueobj instanceof String[] &&
					 ((String[])valueobj).length > 0)
				controlName=((String[])valueobj)[0];
			else
				controlName="";
			submit_processor=notifyPostValue(controlName,AgpLabel.EVENT_LINK_PARAM);
			// Don't update unposted controls for link
			updateUnpostedControls=false;
			}
			else if (name.equals("AgEvtSrc"))
			{
			// The AgEvtSrc value names the control that submitted the form; that control is
			// notified with an empty value.
			String controlName;
			if (valueobj instanceof String)
				controlName=(String)valueobj;
			else if (valueobj instanceof String[] &&
					 ((String[])valueobj).length > 0)
				controlName=((String[])valueobj)[0];
			else
				controlName="";
			String value="";
			submit_processor=notifyPostValue(controlName,value);
			}
			else if (valueobj instanceof String)
			{
			String value=(String)valueobj;
			submit_processor=notifyPostValue(name,value);
			}
			else if (valueobj instanceof String[])
			submit_processor=notifyPostValues(name,(String[])valueobj);
			if (submit_processor != null)
			m_submitprocessors.addElement(submit_processor);
		} while (true);
		int i,n;
		n=m_submitprocessors.size();
		// Submit processors fire after every value is posted, in the order they were collected.
		for (i=0;i<n;++i)
		{
		AgiPageSubmitProcessor sp=(AgiPageSubmitProcessor)m_submitprocessors.elementAt(i);
		sp.notifySubmit();
		}
		}

		evaluateAllExpressions();

		// With a pending redirect or a forwarded response, no body is written here; afterService
		// can then send the 302.
		if (m_redirectURL != null || m_CurrentResponse.getForwarded())
			;
		else
		{
		((ServletResponse)m_CurrentResponse).setContentType
			(new StringBuffer("text/html; charset=").append(m_CharEncoding).toString());

		((HttpServletResponse)m_CurrentResponse).setDateHeader("Last-Modified", m_LastModified);
		// Last-Modified carries the value set through setLastModified.
		PrintWriter writer=response.getWriter();

		// Output the reload script only if history fixup is enabled
		// and the client browser supports ECMAScript.
		if (invalid_history && isECMAScriptCompatible() && m_EnableHistoryFixup)
		{
			// Steps back in history when the Referer is this page, and otherwise navigates to the
			// page URL.
			outputReloadScript(writer,isSameReferringPage((HttpServletRequest)request));
			// The POST is kept for the follow-up request, which reattaches it and renders without
			// re-running begin events or value handling. Request end events are deferred until
			// that follow-up request.
			m_OriginalPostedRequest=m_CurrentRequest;
		}
		else
			outputPage(writer);
		}

		// By this point the HTML has been emitted. If there are any objects
		// left floating around which want to clean up (free resources), here
		// is their chance, while request variables are still valid.
		if (invalid_history && isECMAScriptCompatible() && m_EnableHistoryFixup)
		;
		else
		notifyPageRequestEnd(m_CurrentRequest,m_CurrentResponse);
		}
		catch (AgoException ex)
		{
		ex.printStackTrace();
		// The request URI goes into the servlet exception; the original exception is printed
		// first.
		throw new AgoServletException(ex,PageRsrc.getIC(),8,((HttpServletRequest)m_CurrentRequest).getRequestURI(),null);
		}
	}

	public void setAutomaticQuery(boolean autoQuery)
	{
		agData.setAutomaticQuery(autoQuery);
	}

	/**
	 * Derives the converter from the encoding name and then turns multipart form data on, so the
	 * form's ENCTYPE carries the charset. A null encoding clears both values.
	 */
	public void setCharEncoding(String encoding)
	{
		if (encoding != null)
			this.setCharEncoding(encoding,StringMisc.getEncodingName(encoding));
		else
			this.setCharEncoding(null,null);
		setUseMultipartFormData(true);
	}

	public void setCharEncoding(String encoding, String converter)
	{
		m_CharEncoding = encoding;
		m_CharConverter = converter;
	}

	public void setControl(String name,AgiPageControl control)
	{
		if (m_Controls == null)
			m_Controls = new AgpControls();
		m_Controls.putControl(name,control);
	}

	public void setDatabase(String database)
	{
		m_database = database;
	}

	public void setEmbedHTMLInTable(boolean embed)
	{
		m_EmbedHTMLInTable=embed;
	}

	public void setEnableGenerateScript(boolean scriptenable)
	{
		m_EnableGenerateScript=scriptenable;
	}

	public void setEnableHTMLGeneration(boolean enable)
	{
		m_EnableHTMLGeneration=enable;
	}

	public void setEnableHistoryFixup(boolean flag)
	{
		m_EnableHistoryFixup=flag;
	}

	public void setFormDataCharEncoding(String encoding)
	{
		m_FormDataCharEncoding = encoding;
	}

	public void setLastModified(long last_modified)
	{
		m_LastModified = last_modified;
	}

	public void setLocale(Locale locale)
	{
		m_clientLocale=locale;
	}

	public void setPageManager(AgiPageManager pagemanager)
	{
		m_pagemanager = pagemanager;
	}

	public void setPath(String path)
	{
		m_Path=path;
	}

	public void setProperty(String name,Object obj)
	{
		m_Properties.put(name,obj);
	}

	public void setRedirection(String new_url)
	{
		m_redirectURL=new_url;
	}

	public void setResourceData(Object resource)
	{
		m_resource=resource;
	}

	public void setSessionValue(String strName,Object value)
	{
		AgiHttpServletRequest req;
		HttpSession session;
		if ((req=getCurrentRequest()) != null &&
			(session=((HttpServletRequest)req).getSession(false)) != null)
		session.putValue(strName,value);
	}

	public void setSortPostedParameters(boolean sort)
	{
		m_SortPostedParameters=sort;
	}

	public void setTimeZoneID(String zoneStr)
	{
		m_clientTimeZone=zoneStr;
	}

	public void setUrlQueryMode(boolean enable)
	{
		m_urlquerymode=enable;
	}

	/**
	 * Pushes the value to every ancestor, then sets or removes ENCTYPE on this page's own form
	 * tag. With utf-8 the value becomes "multipart/form-data; charset=utf-8", and without an
	 * encoding the charset part is left out.
	 */
	public void setUseMultipartFormData(boolean use)
	{
		if (m_ParentPage != null)
			m_ParentPage.setUseMultipartFormData(use);
		String charset="";
		if (m_CharEncoding != null)
			charset=new StringBuffer("; charset=").append(m_CharEncoding).toString();
		m_UseMultipartFormData=use;
		if (use)
		{
			if (m_FormTag != null)
			m_FormTag.setProperty("ENCTYPE",new StringBuffer("multipart/form-data").append(charset).toString());
		}
		else
		{
			if (m_FormTag != null)
			m_FormTag.removeProperty("ENCTYPE");
		}
	}

	/**
	 * Splits the script element at source range beginpos..endpos at each "method " keyword outside
	 * strings and comments. Entry 0 is the text before the first method, and each later entry is
	 * the method text after the keyword. A trailing </SCRIPT> and "//-->\n" are cut from the last
	 * entry.
	 */
	void setUserScript(int beginpos,int endpos)
	{
		m_Methods=new Vector();
		int newpos;
		String method,script;
		int pos=0;
		int len=endpos-beginpos;
		script=new String(m_SourceCharArray,beginpos,len);
		if (StringMisc.startsWithIgnoreCase(script,"<SCRIPT "))
			pos=script.indexOf(">")+1;
		if (script.startsWith("<!--\n",pos))
			pos+="<!--\n".length();
		while (pos < len)
		{
			// indexOf is a quick test; findMethod then does the real scan, which skips strings and
			// comments.
			newpos=script.indexOf("method ",pos);
			if (newpos != -1)
				newpos=findMethod(script,pos);
			if (newpos != -1)
			{
			method=script.substring(pos,newpos);
			m_Methods.addElement(method);
			pos=newpos+"method ".length();
			}
			else
			{
				method=script.substring(pos);
				if (StringMisc.endsWithIgnoreCase(method,"</SCRIPT>"))
					method=method.substring(0,method.length()-"</SCRIPT>".length());
				if (method.endsWith("//-->\n"))
					method=method.substring(0,method.length()-"//-->\n".length());
				m_Methods.addElement(method.trim());
				break;
			}
		}
	}

	/**
	 * Binds methods named handle_<object>_<event> to tag event attributes. The object is FORM,
	 * BODY or a control name, and the event is the text after the last underscore, so
	 * "handle_my_btn_onclick" targets control "my_btn" with event "onclick". With an object
	 * reference the handler is "Page.<method>();", otherwise the method text itself.
	 */
	private void setupScriptEventHandlers(String page_objectref)
	{
		if (m_Methods == null)
			return;

		for (int i=1;i<m_Methods.size();++i)
		{
			String method=(String)m_Methods.elementAt(i);
			int j=method.indexOf("(");
			String methodname=method.substring(0,j);
			if (methodname.startsWith("handle_"))
			{
				int k=methodname.lastIndexOf("_");
				if (k != -1 &&
					k >= "handle_".length())
				{
					// The check k >= 7 ensures an underscore follows "handle_", so the object part
					// never starts before it.
					String event=methodname.substring(k+1);
					String obj=methodname.substring("handle_".length(),k);
					AgiPageControl eventsrc=null;
					if (obj.equalsIgnoreCase("FORM"))
						eventsrc=m_FormTag;
					else if (obj.equalsIgnoreCase("BODY"))
						eventsrc=m_BodyTag;
					else
						eventsrc=m_Controls.getControl(obj);
					if (eventsrc != null && eventsrc instanceof AgpTag)
					{
						AgpTag tag=(AgpTag)eventsrc;
						String dispatcher;
						if (page_objectref != null)
							dispatcher=new StringBuffer(String.valueOf(page_objectref)).append(".").append(methodname).append("();").toString();
						else
							dispatcher=method;
						tag.setProperty(event,dispatcher);
					}
				}
			}
		}
	}

	public boolean showPage(String strPath)
	{
		return showPage(strPath, null, null, null);
	}

	public boolean showPage(String strPath, String p_query, String p_orderBy)
	{
		return showPage(strPath, p_query, p_orderBy, null);
	}

	/**
	 * Always acts on the topmost page, building the target URL and storing it as the redirect.
	 * When no URL can be formed it returns false and leaves any earlier redirect in place.
	 */
	public boolean showPage(String strPath, String p_query, String p_orderBy, Hashtable hParms)
	{

		if (m_ParentPage != null)
		return m_ParentPage.showPage(strPath, p_query, p_orderBy, hParms);

		URL newURL=getPageURL(strPath, p_query, p_orderBy, hParms);
		if (newURL != null)
			m_redirectURL=newURL.toString();
		return newURL != null;
	}

	/**
	 * Drops everything up to and including the first underscore, so "S3_5_x" gives "5_x". Null, or
	 * a name without an underscore, comes back unchanged.
	 */
	public String stripNameSpace(String namespace)
	{
		if (namespace == null)
			return namespace;
		int i=namespace.indexOf('_');
		if (i == -1)
			return namespace;
		return namespace.substring(i+1);
	}

	public void tableDataStoreQuery(String p_query, String p_orderBy)
		throws AgoSecurityException,AgoTransientSystemException,AgoUnrecoverableSystemException
	{
		agData.tableDataStoreQuery(p_query, p_orderBy);
	}

	public boolean userInGroup(String groupName)
	{
		return getPageManager().userInGroup(groupName);
	}

	public boolean usingTableDataStore()
	{
		return true;
	}

	/**
	 * Queues script on the topmost page. outputScript writes it inside com_syrorio_onBodyLoad, and
	 * it is discarded at the start of the next request that has events enabled.
	 */
	public void writeScript(String javascript)
	{
		AgoEditBuffer js=getCurrentResponseJavaScript();
		if (js != null)
		{
			js.append("\n");
			js.append(javascript);
		}
	}
}
