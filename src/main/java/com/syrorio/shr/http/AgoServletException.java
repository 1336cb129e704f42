/*
 * A ServletException whose message is either plain text or built on demand by a resource manager
 * from a message id and two arguments. The cause is held in its own field and reported by all
 * three parent accessors.
 */
package com.syrorio.shr.http;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.util.Locale;

import javax.servlet.ServletException;

/**
 * A ServletException of the server's pages: a plain message or a message id of
 * a resource manager with two arguments, and the exception that caused it.
 */
public class AgoServletException extends ServletException implements AgiParentedException
{
	private Throwable m_parent;
	private AgoRsrcMgr m_rsrcMgr;
	private int m_msgid;
	private Object m_arg1;
	private Object m_arg2;

	public AgoServletException()
	{
	}

	public AgoServletException(AgoRsrcMgr rsrcMgr, int msgid)
	{
		// Carries no parent and no arguments, only the message id.
		this(null, rsrcMgr, msgid, null, null);
	}

	public AgoServletException(Throwable parent, String message)
	{
		super(message);
		m_parent = parent;
	}

	/**
	 * Calls no super(message), so super.getMessage() is null here; with a null resource manager
	 * the message is null.
	 */
	public AgoServletException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2)
	{
		m_parent = parent;
		m_rsrcMgr = rsrcMgr;
		m_msgid = msgid;
		m_arg1 = arg1;
		m_arg2 = arg2;
	}

	/**
	 * All three accessors return the same parent.
	 */
	public Throwable getExceptionParent()
	{
		return m_parent;
	}

	public Throwable getRootCause()
	{
		return m_parent;
	}

	public Throwable getCause()
	{
		return m_parent;
	}

	public String getMessage()
	{
		return getMessage(AgoRsrcMgr.getRsrcLocale());
	}

	public String getMessage(Locale locale)
	{
		// A resource manager, when present, wins over any plain message.
		if (m_rsrcMgr != null)
			return m_rsrcMgr.buildMessage(m_msgid, locale, m_arg1, m_arg2);
		return super.getMessage();
	}
}
