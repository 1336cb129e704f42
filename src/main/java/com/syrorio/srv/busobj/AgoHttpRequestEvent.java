package com.syrorio.srv.busobj;

import com.syrorio.srv.ambry.AmbryThread;

import javax.servlet.ServletRequest;

/**
 * An HTTP request as the server's event: the request with the thread that serves it for its
 * client. The event travels with the request as an attribute; the first lookup makes it.
 */
public class AgoHttpRequestEvent
{
	private static final String ATTRIBUTE = AgoHttpRequestEvent.class.getName();

	private AmbryThread m_client;
	private int         m_debug;

	private AgoHttpRequestEvent(AmbryThread client, int debug)
	{
		m_client = client;
		m_debug = debug;
	}

	public static AgoHttpRequestEvent getRequestEvent(ServletRequest request)
	{
		AgoHttpRequestEvent evt = (AgoHttpRequestEvent) request.getAttribute(ATTRIBUTE);
		if (evt == null) {
			Thread t = Thread.currentThread();
			evt = new AgoHttpRequestEvent(t instanceof AmbryThread ? (AmbryThread) t : null, 0);
			request.setAttribute(ATTRIBUTE, evt);
		}
		return evt;
	}

	/** The thread that serves the request; its session is the client's. */
	public AmbryThread getClient()
	{
		return m_client;
	}

	/** Whether debug output of this level is on. */
	public boolean agentDebug(int level)
	{
		return level <= m_debug;
	}

	public void dp(String s)
	{
		System.out.println(s);
	}
}
