package com.syrorio.srv.busobj;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * An HTTP reply as the server's event. A locked reply keeps its writer open for the server to
 * finish; the first lookup of a response makes its event.
 */
public class AgoHttpReplyEvent
{
	private static Map g_events = new WeakHashMap();

	private ServletResponse m_response;
	private boolean m_locked;
	private int     m_debug;

	private AgoHttpReplyEvent(ServletResponse response)
	{
		m_response = response;
	}

	public static synchronized AgoHttpReplyEvent getReplyEvent(ServletResponse response)
	{
		WeakReference ref = (WeakReference) g_events.get(response);
		AgoHttpReplyEvent evt = ref == null ? null : (AgoHttpReplyEvent) ref.get();
		if (evt == null)
			g_events.put(response, new WeakReference(evt = new AgoHttpReplyEvent(response)));
		return evt;
	}

	public boolean getLocked()
	{
		return m_locked;
	}

	public void setStatus(int status)
	{
		if (m_response instanceof HttpServletResponse)
			((HttpServletResponse) m_response).setStatus(status);
	}

	public boolean agentDebug(int level)
	{
		return level <= m_debug;
	}

	public void dp(String s)
	{
		System.out.println(s);
	}
}
