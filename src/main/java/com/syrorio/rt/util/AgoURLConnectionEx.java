package com.syrorio.rt.util;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP connection that also sets its method together with the
 * direction of the body, and reports the status of the reply.
 */
public abstract class AgoURLConnectionEx extends HttpURLConnection
{
	protected AgoURLConnectionEx(URL u)
	{
		super(u);
	}

	/** Sets a method that sends a body (PUT, POST). */
	public abstract void setOutputMethod(String method);

	/** Sets a method that sends no body (GET, DELETE, HEAD). */
	public abstract void setInputMethod(String method);

	public abstract void setContentType(String type);

	/** The status of the reply; connects first. */
	public abstract int getStatus();
}
