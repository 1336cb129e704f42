/*
 * Creates a new AgoJspPageContext for each getPageContext call, initialized with the servlet,
 * request, response and buffering settings. Releasing hands the context back to its own release
 * method. The engine info is one static instance shared by every factory.
 */
package com.syrorio.srv.jsp;

import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class AgoJspFactory extends JspFactory
{
	private HashMap m_jspContextCache;
	public static final AgoJspEngineInfo g_engineInfo = new AgoJspEngineInfo();

	public AgoJspFactory()
	{
		m_jspContextCache = new HashMap();
	}

	public JspEngineInfo getEngineInfo()
	{
		return g_engineInfo;
	}

	/**
	 * @see javax.servlet.jsp.JspFactory#getPageContext(Servlet, ServletRequest, ServletResponse, String, boolean, int, boolean)
	 */
	public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response, String errPageURL, boolean needsSession, int bufSize, boolean autoflush)
	{
		AgoJspPageContext jspContext = null;
		try
		{
			jspContext = new AgoJspPageContext();
			// initialize may throw checked exceptions, which are wrapped in RuntimeException
			// because getPageContext declares none.
			jspContext.initialize(servlet, request, response, errPageURL, needsSession, bufSize, autoflush);
		}
		catch(Exception exc)
		{
			throw new RuntimeException(exc);
		}

		return jspContext;
	}

	public void releasePageContext(PageContext pageContext)
	{
		// The factory keeps no reference to contexts it handed out, so all cleanup is left to the
		// context itself.
		pageContext.release();
	}
}
