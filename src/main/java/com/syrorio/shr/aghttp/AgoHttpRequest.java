package com.syrorio.shr.aghttp;

import com.syrorio.shr.http.HttpRequestMessage;

/**
 * A request of the client stack; its manager runs it.
 */
public class AgoHttpRequest extends HttpRequestMessage
{
	private AgoHttpManager m_manager;

	AgoHttpRequest(AgoHttpManager manager)
	{
		m_manager = manager;
	}

	public AgoHttpManager getManager()
	{
		return m_manager;
	}
}
