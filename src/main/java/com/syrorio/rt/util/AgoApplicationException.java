/*
 * An unchecked counterpart of AgoException that keeps the same parent, resource manager, message
 * id and two arguments, but has no HTML body and no copyTo.
 */
package com.syrorio.rt.util;

import java.util.Locale;

/**
 * Unchecked exception of application errors; it carries its message like AgoException.
 */
public class AgoApplicationException extends RuntimeException implements AgiParentedException {
	protected Throwable m_parent;
	protected AgoRsrcMgr m_rsrcMgr;
	protected int m_msgid;
	protected Object m_arg1;
	protected Object m_arg2;

	public AgoApplicationException() {
	}

	public AgoApplicationException(String message) {
		super(message);
	}

	public AgoApplicationException(Throwable parent, String message) {
		super(message);
		m_parent = parent;
	}

	public AgoApplicationException(AgoRsrcMgr rsrcMgr, int msgid) {
		this(null, rsrcMgr, msgid, null, null);
	}

	public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		this(parent, rsrcMgr, msgid, null, null);
	}

	/**
	 * This constructor calls no message constructor of RuntimeException, so getMessage relies on
	 * m_rsrcMgr to build the text.
	 */
	public AgoApplicationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		m_parent = parent;
		m_rsrcMgr = rsrcMgr;
		m_msgid = msgid;
		m_arg1 = arg1;
		m_arg2 = arg2;
	}

	public Throwable getExceptionParent() {
		return m_parent;
	}

	/**
	 * Returns the stored parent, so the standard cause chain and stack traces see the wrapped
	 * exception.
	 */
	public Throwable getCause() {
		return m_parent;
	}

	public String getMessage() {
		return getMessage(AgoRsrcMgr.getRsrcLocale());
	}

	/**
	 * With a resource manager, the id and the two arguments build the text; without one, it is the
	 * plain constructor message, which may be null.
	 */
	public String getMessage(Locale locale) {
		if (m_rsrcMgr != null)
			return m_rsrcMgr.buildMessage(m_msgid, locale, m_arg1, m_arg2);
		return super.getMessage();
	}
}
