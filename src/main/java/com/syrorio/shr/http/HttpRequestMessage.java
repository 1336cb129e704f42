/*
 * Adds the method, the URL and If-Modified-Since to the inherited header fields.
 */
package com.syrorio.shr.http;

import java.net.URL;

/**
 * An HTTP request: its method, its URL and its header fields.
 */
public class HttpRequestMessage extends HttpEntityMessage
{
	/**
	 * A new request is a GET.
	 */
	private String m_method = "GET";
	private URL m_url;

	public String getMethod()
	{
		return m_method;
	}

	public void setMethod(String method)
	{
		m_method = method;
	}

	public URL getURL()
	{
		return m_url;
	}

	public void setURL(URL url)
	{
		m_url = url;
	}

	public long getIfModifiedSince()
	{
		return getDateValue(H_IF_MODIFIED_SINCE);
	}

	/**
	 * A time of 0 removes the header.
	 */
	public void setIfModifiedSince(long time)
	{
		setDateValue(H_IF_MODIFIED_SINCE, time);
	}
}
