/*
 * Holds the per-request state of a JSP page and serves page, request, session and application
 * attributes, numbered as scopes 1 to 4, from one place. initialize must run first: it stores the
 * servlet, request, response, error page and buffer settings and creates the page-scope map and
 * the body stack. getOut creates an AgoJspWriter on first use, and pushBody/popBody swap it for
 * nested body content, saving the enclosing writers on the stack. forward and include resolve
 * relative paths against the current servlet path before dispatching. handlePageException routes
 * failures to the error page. release flushes output and clears the state.
 */
package com.syrorio.srv.jsp;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoIteratorEnumeration;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.busobj.AgoHttpReplyEvent;
import com.syrorio.srv.busobj.AgoHttpRequestEvent;
import com.syrorio.srv.cl.AgoJ2EEClassLoader;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * This is a custom implementation class representing a PageContext.
 * <P>
 * A call to the initialize() method will set the PageContext to a known
 * state.  The release() method should be called at the end of a request to
 * flush the output and return the class to its uninitialized state.
 */
public class AgoJspPageContext extends PageContext 
                               {

	private Servlet m_servlet;
	private ServletRequest m_request;
	private ServletResponse m_response;
	private String m_errorPageURL;
	private boolean m_needsSession;
	private int m_bufferSize;
	private boolean m_autoFlush;
	/**
	 * True when the request carries the include servlet_path attribute at initialize; release then
	 * only empties the writer's buffer instead of flushing the underlying writer.
	 */
	private boolean m_isIncluded = false;

	/**
	 * Page-scope attributes; created by initialize and set to null by release, so page-scope calls
	 * are valid only between the two.
	 */
	private Map m_attributes;
	private JspWriter m_out;

	/**
	 * Writers saved by pushBody, most recent on top, restored in reverse order by popBody.
	 */
	private Stack m_bodyStack;

	/**
	 * Request attribute name the servlet container uses for an error page's exception;
	 * getException falls back to it.
	 */
	private String servletExceptionAttribute = "javax.servlet.error.exception";
	/**
	 * Request attribute present while a request is being included; it supplies the base path for
	 * nested includes and sets m_isIncluded.
	 */
	private String servletPathAttribute = "javax.servlet.include.servlet_path";
	
	/**
	 * Debug checks go through the request event of the current request, so they need m_request to
	 * be set, i.e. between initialize and release.
	 */
	protected boolean agentDebug(int level) {
		AgoHttpRequestEvent reqevt;
		reqevt = AgoHttpRequestEvent.getRequestEvent(m_request);
		return(reqevt.agentDebug(level));
	}
 
	/*
	 * Writes a debug message through the request event.
	 */
	protected void dp(String s) {
		AgoHttpRequestEvent reqevt;

		reqevt = AgoHttpRequestEvent.getRequestEvent(m_request);
		reqevt.dp(s);

	}

	/**
	 * Searches page, request, session and application in that order and returns the first non-null
	 * value. Unlike the per-scope lookups, the application lookup result is returned as is, so
	 * null comes back when nothing matches. getSession may create a session when the page needs
	 * one.
	 */
	public Object findAttribute(String name) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			// Null names are rejected with a message localised to the session's locale, or the
			// default when there is no session.
			throw new NullPointerException(JspResources.getIC().getString(JspResources.FIND_NAME_NULL, l));
		}
		Object result;
		result = null;
		result = getAttribute(name);
		if (result != null) {
			return(result);
		}
		if (m_request != null) {
			result = m_request.getAttribute(name);
			if (result != null) {
				return(result);
			}
		}
		HttpSession session;
		session = getSession();
		if (session != null) {
			// getValue is the older servlet API name for reading a session attribute.
			result = session.getValue(name);
			if (result != null) {
				return(result);
			}
		}
		ServletContext context;
		context = getServletContext();
		if (context != null) {
			return(context.getAttribute(name));
		}
		return(null);
	}

	public void forward(String relativeUrlPath) throws ServletException, IOException {
		ServletContext servletContext;
		
		if (agentDebug(2)) {
			dp(new StringBuffer("AgoJspPageContext.forward(")
				.append(relativeUrlPath)
				.append(")").toString());
		}
		
		AgoHttpRequestEvent reqevt;
		reqevt = AgoHttpRequestEvent.getRequestEvent(m_request);
		
		servletContext = getServletContext();
		if (servletContext == null) {
			throw new ServletException(JspResources.getIC().buildMessage(
					JspResources.NO_SERVLET_CONTEXT, 
					reqevt.getClient().getSession().getLocale(),
					m_servlet.getClass().getName(), 
					null));
		}


		String basePath;
		

		// The request is assumed to be an HttpServletRequest. Relative forwards resolve against
		// the servlet path of the current request.
		basePath = ((HttpServletRequest)m_request).getServletPath(); 		
		String url;
		url = getURLForDispatcher(
				basePath, 
				relativeUrlPath);
		
		
		if (agentDebug(3)) {
			dp(new StringBuffer()
				.append("AgoJspPageContext.forward getURLForDispatcher returned ")
				.append(url)
				.toString());
		}


		RequestDispatcher rd;
		rd = servletContext.getRequestDispatcher(url);
		
		// A container that cannot find the target yields no dispatcher; this is reported as an
		// IllegalArgumentException naming the resolved URL.
		if (rd == null) {

			throw new IllegalArgumentException(JspResources.getIC().buildMessage(
					JspResources.NO_REQUEST_DISPATCHER,
					reqevt.getClient().getSession().getLocale(),
					url,
					null) );
		
		
		}

		rd.forward(m_request, m_response);

	}

	/**
	 * The stored value is passed through AgoJ2EEClassLoader.checkLoader. When that returns a
	 * different object, the map entry is replaced, so later reads get the replacement directly.
	 */
	public Object getAttribute(String name) {
		Object oldobj = m_attributes.get(name);
        Object newobj = AgoJ2EEClassLoader.checkLoader(name, oldobj);
        if (newobj != oldobj) {
        	m_attributes.put(name, newobj);
            return(newobj);
        }
		return(oldobj);
	}

	/**
	 * Scopes 1 to 4 are page, request, session and application. A valid scope whose holder is
	 * missing (no request, session or context) yields null. Any other scope number throws
	 * IllegalArgumentException.
	 */
	public Object getAttribute(String name, int scope) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.GET_NAME_NULL, l));
		}
		switch (scope) {
		case (1) : 
			return(getAttribute(name));
		case (2) : 
			if (m_request != null) {
				return(m_request.getAttribute(name));
			}
			break;
		case (3) : 
			HttpSession session;
			session = getSession();
			if (session != null) {
				return(session.getAttribute(name));
			}
			break;
		case (4) : 
			ServletContext context;
			context = getServletContext();
			if (context != null) {
				return(context.getAttribute(name));
			}
			break;
		default : 
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new IllegalArgumentException(JspResources.getIC().getString(JspResources.GET_INVALID_SCOPE, l));
		}
		return(null);
	}

	public Enumeration getAttributeNamesInScope(int scope) {
		switch (scope) {
		case (1) : 
			// Page-scope names come from the map's key set, wrapped as an Enumeration.
			return(new AgoIteratorEnumeration(m_attributes.keySet().iterator()));
		case (2) : 
			if (m_request != null) {
				return(m_request.getAttributeNames());
			}
			break;
		case (3) : 
			HttpSession session;
			session = getSession();
			if (session != null) {
				return(session.getAttributeNames());
			}
			break;
		case (4) : 
			ServletContext context;
			context = getServletContext();
			if (context != null) {
				return(context.getAttributeNames());
			}
			break;
		default : 
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new IllegalArgumentException(JspResources.getIC().getString(JspResources.REMOVE_INVALID_SCOPE, l));
		}
		return(null);
	}

	/**
	 * Returns the number of the first scope, in findAttribute's order, holding a non-null value
	 * for the name, or 0 when none does. For example, a name set only on the session returns 3.
	 */
	public int getAttributesScope(String name) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.FIND_NAME_NULL, l));
		}
		Object found;
		found = null;
		found = getAttribute(name);
		if (found != null) {
			return(1);
		}
		if (m_request != null) {
			found = m_request.getAttribute(name);
			if (found != null) {
				return(2);
			}
		}
		HttpSession session;
		session = getSession();
		if (session != null) {
			found = session.getValue(name);
			if (found != null) {
				return(3);
			}
		}
		ServletContext context;
		context = getServletContext();
		if (context != null) {
			found = context.getAttribute(name);
			if (found != null) {
				return(4);
			}
		}
		return(0);
	}

	/**
	 * Prefers the JSP exception that handlePageException stores on the request, but only if it is
	 * an Exception. Otherwise it falls back to the container's error exception. A non-Exception
	 * Throwable such as an Error gives null.
	 */
	public Exception getException() {

		if (m_request == null) {
			return(null);
		}
		Exception ex;
		Object pageEx = m_request.getAttribute("javax.servlet.jsp.jspException");
		ex = (pageEx instanceof Exception) ? (Exception) pageEx : null;
		if (ex == null) 
		{
			Throwable thr = (Throwable) m_request.getAttribute(servletExceptionAttribute);
			if (thr instanceof Exception) {
				ex = (Exception) thr;
			}
					
		}
		return(ex);
	}

	/**
	 * Created lazily so the response writer is fetched only when output is needed. After pushBody
	 * this returns the current body content, not the base writer.
	 */
	public JspWriter getOut() {

		try {
			if (m_out == null) {
				m_out = new AgoJspWriter(m_response,
									m_bufferSize,
									m_autoFlush);
			}
			return(m_out);
		}
		catch (IOException x) {

			// A failure to obtain the response writer is rethrown unchecked, because getOut cannot
			// declare IOException.
			throw new AgoApplicationException(
				x, 
				JspResources.getIC(),
				JspResources.CANT_GET_WRITER);
		}
		
	}

	public Object getPage() {
		return(m_servlet);
	}

	public ServletRequest getRequest() {
		return(m_request);
	}

	public ServletResponse getResponse() {
		return(m_response);
	}

	public ServletConfig getServletConfig() {

		if (m_servlet == null) {
			return(null);
		}
		return(m_servlet.getServletConfig());
	}

	/**
	 * Chains through getServletConfig, so a missing servlet or config yields a null context and
	 * forward/include then throw ServletException.
	 */
	public ServletContext getServletContext() {

		ServletConfig config;
		config = getServletConfig();
		if (config == null) {
			return(null);
		}
		return(config.getServletContext());
	}

	public HttpSession getSession() {
		if (m_request == null) {
			return(null);
		}
		// With m_needsSession true a missing session is created; with false only an existing one
		// is returned, else null.
		return(((HttpServletRequest) m_request).getSession(m_needsSession));
	}


	/**
	 * Resolves a path relative to the given base path into an absolute
	 * dispatcher path, or returns null if it climbs above the root.
	 */
	private String getURLForDispatcher(
		String basePath, 
		String path) 
		 {
	
		String targetPath;
		
		if (agentDebug(4)) {
			
			dp(new StringBuffer("AgoJspPageContext.getURLForDispatcher(): Entering with ")
				.append(path)
				.toString());
		}

		
		// Without a base path nothing can be resolved and null is returned.
		if (basePath == null) 
		{
			return (null);
		}
		
		targetPath = null;

		// A path starting with '/' is already absolute and is returned unchanged; only relative
		// paths are rebuilt segment by segment.
		if (path.charAt(0) != '/') 
			{
				StringTokenizer requestedPathST;
				requestedPathST = new StringTokenizer(path, "/");
				StringTokenizer servletPathST;
				servletPathST = new StringTokenizer(basePath, "/");
				
				int count;
				int index;
				count = servletPathST.countTokens();
			
				index = count;
				
				String [] finalPath;
				// Sized for every base segment plus every requested segment, the most the walk
				// below can ever store, since each token adds at most one entry.
				finalPath = new String [count+requestedPathST.countTokens()];
				for(index = 0; index < count; index++)
				{
					finalPath[index] = servletPathST.nextToken();
				}
				
				// Backup finalPath Index to add/remove paths, if base path doesn't
				// end with a '/'

				if(basePath.endsWith("/") || "".equals(basePath))
				{
					// skip
				}
				else
				{
					// A base not ending in '/' ends in a file name, so the index steps back to
					// overwrite it. Example: base "/dir/page.jsp" and path "../other/x.jsp" give
					// [dir, page.jsp]; index 2 drops to 1, ".." drops it to 0, then "other" and
					// "x.jsp" fill slots 0 and 1, yielding "/other/x.jsp".
					index = index - 1;
				}
				
				while(requestedPathST.hasMoreTokens())
				{
					String token;
					token = requestedPathST.nextToken();
					if("..".equals(token))
					{
						// A ".." with no segment left to remove would climb above the root, so
						// resolution fails with null.
						if(index == 0)
						{
							return (null);
						}
						else
						{
							index = index - 1;
						}
					}
					else
					if(".".equals(token))
					{
						// Skip
					}
					else
					{
						// Later tokens overwrite slots freed by ".." or by the step back; slots at
						// or beyond index are stale and never read.
						finalPath[index++] = token;				
					}
				}

				StringBuffer buf;
				buf = new StringBuffer();
				
				for(int i = 0; i < index; i++)
				{
					// Each kept segment is prefixed with '/', so the result is absolute; if no
					// segments remain the result is the empty string.
					buf.append(new StringBuffer("/").append(finalPath[i]).toString());
				}
				
				targetPath = buf.toString();
			}
		else
		{
			targetPath = path;
		}
		
		if (agentDebug(4)) {
			
			dp(new StringBuffer("AgoJspPageContext.getURLForDispatcher(): Returning ")
				.append(targetPath)
				.toString());
		}
		
		return (targetPath);
		
	}


	public void handlePageException(Exception ex) throws ServletException, IOException {
		handlePageException((Throwable) ex);
	}

	/**
	 * The throwable is stored on the request before dispatch so the error page can read it through
	 * getException.
	 */
	public void handlePageException(Throwable thr) throws ServletException, IOException {

		if (agentDebug(3)) {

			dp(new StringBuffer("AgoJspPageContext.handlePageException(")
				.append(thr)
				.append(")").toString());
			
			if (agentDebug(4)) {
				thr.printStackTrace();
			}
		}
		
		
		m_request.setAttribute("javax.servlet.jsp.jspException", thr);
		if ((m_errorPageURL != null) && (!m_errorPageURL.equals(""))) {
			try {
				// With an error page configured the exception is consumed here: it is forwarded
				// to, or included if forward throws IllegalStateException, and nothing is
				// rethrown.
				forward(m_errorPageURL);
			}
			catch (IllegalStateException e) {
				include(m_errorPageURL);
			}
			return;
		}
		// Without an error page, IOException, ServletException and RuntimeException are rethrown
		// as themselves. Any other Throwable, including checked exceptions and Errors, is wrapped
		// in a ServletException.
		if (thr instanceof IOException) {
			throw(IOException) thr;
		}
		if (thr instanceof ServletException) {
			throw(ServletException) thr;
		}
		if (thr instanceof RuntimeException) {
			throw(RuntimeException) thr;
		}
		throw new ServletException(thr);
	}

	public void include(String relativeUrlPath) throws ServletException, IOException {

		if (agentDebug(2)) {
			dp(new StringBuffer("AgoJspPageContext.include(")
				.append(relativeUrlPath)
				.append(")").toString());
		}
				
		JspWriter out;
		out = getOut();
		if ((out instanceof BodyContent) == false) {
			// Output written so far is flushed so it precedes the included content. Body content
			// is left buffered because it is not sent straight to the client.
			out.flush();
		}
		
		AgoHttpRequestEvent reqevt;
		reqevt = AgoHttpRequestEvent.getRequestEvent(m_request);
		
		ServletContext servletContext;
		servletContext = getServletContext();
		if (servletContext == null) {
			throw new ServletException(
				JspResources.getIC().buildMessage(
					JspResources.NO_SERVLET_CONTEXT, 
					reqevt.getClient().getSession().getLocale(),
					m_servlet.getClass().getName(),
					null));
		}


		String basePath;
		
		// Inside an include the include servlet_path names the page being included, so nested
		// relative includes resolve against that page rather than the outer servlet.
		basePath = (String) m_request.getAttribute(servletPathAttribute);
		if(basePath == null)
		{
			basePath = ((HttpServletRequest)m_request).getServletPath();
			 
		}

		String url;
		url = getURLForDispatcher(
				basePath, 
				relativeUrlPath);
			 
		RequestDispatcher rd;
		rd = servletContext.getRequestDispatcher(url);
		if (rd == null) {
			throw new IllegalArgumentException(JspResources.getIC().buildMessage(
					JspResources.NO_REQUEST_DISPATCHER, 
					reqevt.getClient().getSession().getLocale(),
					url, 
					null));
		}
		// The response is wrapped together with the current writer, so included output lands in
		// this page's writer, including any pushed body content.
		rd.include(m_request, new ServletResponseWrapperInclude(m_response, out));
	}

	

	/**
	 * Resets all per-request state. The writer is discarded so getOut builds a new one with these
	 * buffer settings. The request must not be null because its include attribute is read here.
	 */
	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush) {
		m_servlet = servlet;
		m_request = request;
		m_response = response;
		m_errorPageURL = errorPageURL;
		m_needsSession = needsSession;
		m_bufferSize = bufferSize;
		m_autoFlush = autoFlush;
		
		m_attributes = new HashMap();
		m_bodyStack = new Stack();
		m_out = null;
		
		m_isIncluded =request.getAttribute(servletPathAttribute )!=null;
	}

	

	public JspWriter popBody() 
	{
		
		// Restores the writer saved by the matching pushBody; an unmatched call throws
		// EmptyStackException from java.util.Stack.
		m_out = (JspWriter) m_bodyStack.pop();
		return(m_out);
	}

	public BodyContent pushBody() 
	{
		JspWriter w;

		// getOut is called first so a base writer exists to wrap and save.
		w = getOut();
		try 
		{
			// The enclosing writer is pushed only after the body content is built, so a failed
			// construction leaves the stack unchanged.
			m_out = new AgoBodyContent(m_response, w);
			m_bodyStack.push(w);
			return((BodyContent) m_out);
		}
		catch (IOException ioe) 
		{
			throw new AgoApplicationException(ioe, null);
		}
	}

	public void release() {


		try {
			if (m_out == null) {
				// No writer was created, so there is nothing to flush.
			} else if (m_isIncluded) {
				((AgoJspWriter)m_out).flushBuffer();
			} else {
				// For a normal page this writes the buffer and flushes the underlying writer. The
				// included branch above only copies the buffer into the underlying writer, leaving
				// that writer's flushing to the including page.
				m_out.flush();
			}
				
		}
		catch (IOException ex) {

			throw new AgoApplicationException(ex, null);	
		}
		
		m_servlet = null;
		m_request = null;
		m_response = null;
		m_errorPageURL = null;
		m_needsSession = true;
		// Restores the defaults of session required, 8192-character buffer and auto-flush. m_out,
		// the body stack and m_isIncluded are not cleared here; the next initialize resets them.
		m_bufferSize = 8192;
		m_autoFlush = true;
		
		m_attributes = null;
	}

	public void removeAttribute(String name) {
		// Removes from page scope only.
		m_attributes.remove(name);
	}

	/**
	 * Invalid scope numbers throw IllegalArgumentException, and a missing holder for a valid scope
	 * falls through to IllegalStateException after the switch.
	 */
	public void removeAttribute(String name, int scope) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.REMOVE_NAME_NULL, l));
		}
		switch (scope) {
		case (1) : 
			removeAttribute(name);
			return;
		case (2) : 
			if (m_request != null) {
				m_request.removeAttribute(name);
				return;
			}
			break;
		case (3) : 
			HttpSession session;
			session = getSession();
			if (session != null) {
				session.removeValue(name);
				return;
			}
			break;
		case (4) : 
			ServletContext context;
			context = getServletContext();
			if (context != null) {
				context.removeAttribute(name);
				return;
			}
			break;
		default : 
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new IllegalArgumentException(JspResources.getIC().getString(JspResources.REMOVE_INVALID_SCOPE, l));
		}
		// Reached only when the scope is valid but its holder (request, session or context) is
		// absent.
		Locale l;
		l = null;
		AgiSession s;
		s = (AgiSession) getSession();
		if (s != null) {
			l = s.getLocale();
		}
		throw new IllegalStateException(JspResources.getIC().getString(JspResources.REMOVE_UNEXPECTED_STATE, l));
	}

	/**
	 * Page scope accepts neither a null name nor a null value; both throw NullPointerException.
	 */
	public void setAttribute(String name, Object attribute) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.SET_NAME_NULL, l));
		}
		if (attribute == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.SET_OBJECT_NULL, l));
		}
		m_attributes.put(name, attribute);
	}

	/**
	 * Same null checks as the page-scope form. Session values are stored with the older putValue
	 * call, and a missing holder ends in IllegalStateException after the switch.
	 */
	public void setAttribute(String name, Object o, int scope) {
		if (name == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.SET_NAME_NULL, l));
		}
		if (o == null) {
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new NullPointerException(JspResources.getIC().getString(JspResources.SET_OBJECT_NULL, l));
		}
		switch (scope) {
		case (1) : 
			setAttribute(name, o);
			return;
		case (2) : 
			if (m_request != null) {
				m_request.setAttribute(name, o);
				return;
			}
			break;
		case (3) : 
			HttpSession session;
			session = getSession();
			if (session != null) {
				session.putValue(name, o);
				return;
			}
			break;
		case (4) : 
			ServletContext context;
			context = getServletContext();
			if (context != null) {
				context.setAttribute(name, o);
				return;
			}
			break;
		default : 
			Locale l;
			l = null;
			AgiSession s;
			s = (AgiSession) getSession();
			if (s != null) {
				l = s.getLocale();
			}
			throw new IllegalArgumentException(JspResources.getIC().getString(JspResources.SET_INVALID_SCOPE, l));
		}
		Locale l;
		l = null;
		AgiSession s;
		s = (AgiSession) getSession();
		if (s != null) {
			l = s.getLocale();
		}
		throw new IllegalStateException(JspResources.getIC().getString(JspResources.SET_UNEXPECTED_STATE, l));
	}

	// Replaces the output with error content and sets the reply status

	private void setErrorContent(String anchor, int retCode) throws IOException 
	{
		
		try 
		{
			
			// clear throws once the writer has flushed; that failure is ignored, so the anchor
			// text is then appended after whatever output is still buffered.
			m_out.clear();
		}
		catch(IOException e) 
		{
			
		}
		
		m_out.write(anchor);
	
		AgoHttpReplyEvent repevt;
		repevt = AgoHttpReplyEvent.getReplyEvent(m_response);
		// The status is set on the reply event of the current response after the text is written.
		repevt.setStatus(retCode);	
	}
}
