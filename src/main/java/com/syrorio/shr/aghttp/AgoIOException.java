/*
 * Wraps a parent throwable as an IOException whose message is either the parent's message or, when
 * a resource manager is given, the manager's message for the id and two arguments, built on every
 * call for the requested locale.
 */
package com.syrorio.shr.aghttp;

import com.syrorio.rt.util.AgiParentedException;
import com.syrorio.rt.util.AgoRsrcMgr;

import java.io.IOException;
import java.util.Locale;

/**
 * An IOException that wraps its cause and builds its message from a
 * resource manager.
 */
public class AgoIOException extends IOException implements AgiParentedException
{
	private Throwable m_parent;
	private AgoRsrcMgr m_rsrcMgr;
	private int m_msgid;
	private Object m_arg1;
	private Object m_arg2;

	public AgoIOException(AgoHttpException parent)
	{
		super(parent.getMessage());
		m_parent = parent;
	}

	public AgoIOException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2)
	{
		m_parent = parent;
		m_rsrcMgr = rsrcMgr;
		m_msgid = msgid;
		m_arg1 = arg1;
		m_arg2 = arg2;
	}

	public Throwable getExceptionParent()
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
		if (m_rsrcMgr != null)
			return m_rsrcMgr.buildMessage(m_msgid, locale, m_arg1, m_arg2);
		// The five-argument constructor passes no message to super, so a null manager there gives
		// null.
		return super.getMessage();
	}
}
