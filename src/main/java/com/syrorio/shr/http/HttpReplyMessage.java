/*
 * Holds a reply's status and reason alongside the header fields it inherits. Location is read
 * straight from its fixed slot.
 */
package com.syrorio.shr.http;

/**
 * An HTTP reply: its status, reason and header fields.
 */
public class HttpReplyMessage extends HttpEntityMessage
{
	/**
	 * Starts at 0 until setStatus is called.
	 */
	private int m_status;
	private String m_reason;

	public int getStatus()
	{
		return m_status;
	}

	public void setStatus(int status)
	{
		m_status = status;
	}

	public void setReason(String reason)
	{
		m_reason = reason;
	}

	public String getLocation()
	{
		return values[H_LOCATION];
	}

	/** The reason phrase that goes with a status. */
	public String getStandardReason(int status)
	{
		// For a listed code the stored reason is ignored: status 200 gives "OK" even after
		// setReason("Fine"). An unlisted code such as 299 gives the stored reason, or "" when none
		// was set.
		switch (status)
		{
		case 200: return "OK";
		case 201: return "Created";
		case 202: return "Accepted";
		case 204: return "No Content";
		case 301: return "Moved Permanently";
		case 302: return "Found";
		case 303: return "See Other";
		case 304: return "Not Modified";
		case 307: return "Temporary Redirect";
		case 400: return "Bad Request";
		case 401: return "Unauthorized";
		case 403: return "Forbidden";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		case 407: return "Proxy Authentication Required";
		case 409: return "Conflict";
		case 412: return "Precondition Failed";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		case 503: return "Service Unavailable";
		default: return (m_reason != null) ? m_reason : "";
		}
	}
}
