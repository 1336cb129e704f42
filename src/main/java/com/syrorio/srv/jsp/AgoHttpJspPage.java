package com.syrorio.srv.jsp;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.HttpJspPage;

/** 
* Abstract base class for JSP page implementations. Servlet lifecycle calls are
* delegated to the JSP lifecycle methods.
*/
public abstract class AgoHttpJspPage implements HttpJspPage
{
	private ServletConfig		m_config;
	private String				m_errorPageURL;
	private boolean				m_needsSession;
	private int					m_bufsize;
	private boolean				m_autoFlush;

	/**
	 * Constructor.
	 */
	protected AgoHttpJspPage()
	{
	}

	/**
	 * Constructor.
	 *
	 * @param errorPageURL the URL of the error page.
	 * @param needsSession whether the page needs an HttpSession.
	 * @param bufsize the output buffer size.
	 * @param autoFlush whether to automatically flush the output.
	 */
	protected AgoHttpJspPage(String errorPageURL, boolean needsSession, int bufsize, boolean autoFlush)
	{
		m_errorPageURL = errorPageURL;
		m_needsSession = needsSession;
		m_bufsize = bufsize;
		m_autoFlush = autoFlush;
	}

	/**
	 * Services an HTTP request to the page.
	 */
	public abstract void _jspService(HttpServletRequest req, HttpServletResponse res)
								 throws ServletException, IOException;

	/**
	 * Final so that subclasses hook jspDestroy instead of overriding the servlet lifecycle.
	 */
	public final void destroy()
	{
		jspDestroy();
	}

	protected void dp(String s)
	{
		System.out.println(this.getClass().getName() + ": " + s);
	}

	public final ServletConfig getServletConfig()
	{
		return m_config;
	}

	public String getServletInfo()
	{
		return "AgoHttpJspPage 1.2";
	}

	/**
	 * The config is stored before jspInit runs, so jspInit can already call getServletConfig.
	 */
	public final void init(ServletConfig config) throws ServletException
	{
		m_config = config;
		jspInit();
	}

	public void jspDestroy()
	{
	}

	public void jspInit()
	{
	}

	/**
	 * Any request that is not an HttpServletRequest fails the cast with ClassCastException.
	 */
	public final void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
	{
		// Set before the page runs, so a content type set later by the page replaces this default
		// while the response is uncommitted.
		res.setContentType("text/html; charset=ISO-8859-1");
		_jspService((HttpServletRequest)req, (HttpServletResponse)res);
	}
}
