package com.syrorio.shr.http;

import javax.servlet.http.HttpServletResponse;

/**
 * The response that the server hands to pages and their controls.
 */
public interface AgiHttpServletResponse extends HttpServletResponse
{
	/** True when the request was forwarded elsewhere, so that the page writes nothing. */
	public boolean getForwarded();
}
