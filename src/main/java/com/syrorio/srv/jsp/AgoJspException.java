/*
 * Exception for JSP-layer errors whose constructors forward directly to AgoServletException,
 * taking either a literal message or a resource manager with a message ID and up to two
 * substitution values.
 */
package com.syrorio.srv.jsp;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.shr.http.AgoServletException;

public class AgoJspException extends AgoServletException
{
	public AgoJspException()
	{
		super();
	}

	public AgoJspException(AgoRsrcMgr rsrc, int msgid)
	{
		super(rsrc, msgid);
	}

	public AgoJspException(String message)
	{
		// Passes null as the cause.
		super(null, message);
	}

	public AgoJspException(Throwable cause, AgoRsrcMgr rsrc, int msgid)
	{
		// Both substitution values are null.
		super(cause, rsrc, msgid, null, null);
	}

	public AgoJspException(Throwable cause, AgoRsrcMgr rsrc, int msgid, String arg1, String arg2)
	{
		super(cause, rsrc, msgid, arg1, arg2);
	}

	public AgoJspException(Throwable cause, String message)
	{
		super(cause, message);
	}
}
