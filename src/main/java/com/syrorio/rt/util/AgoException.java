package com.syrorio.rt.util;

import java.util.Locale;

/**
 * Base of the checked exceptions. An exception carries either a plain message or a message id
 * of a resource manager with two substitution arguments, and optionally the exception that
 * caused it (its parent). The HTML body of a failed HTTP request may be attached.
 */
public class AgoException extends Exception implements AgiParentedException {
	protected Throwable m_parent;
	protected AgoRsrcMgr m_rsrcMgr;
	protected int m_msgid;
	protected Object m_arg1;
	protected Object m_arg2;
	protected String m_html;

	public AgoException() {
	}

	public AgoException(String message) {
		super(message);
	}

	public AgoException(Throwable parent, String message) {
		super(message);
		m_parent = parent;
	}

	public AgoException(AgoRsrcMgr rsrcMgr, int msgid) {
		this(null, rsrcMgr, msgid, null, null);
	}

	public AgoException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		this(parent, rsrcMgr, msgid, null, null);
	}

	public AgoException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		m_parent = parent;
		m_rsrcMgr = rsrcMgr;
		m_msgid = msgid;
		m_arg1 = arg1;
		m_arg2 = arg2;
	}

	public Throwable getExceptionParent() {
		return m_parent;
	}

	public Throwable getCause() {
		return m_parent;
	}

	public String getMessage() {
		return getMessage(AgoRsrcMgr.getRsrcLocale());
	}

	public String getMessage(Locale locale) {
		if (m_rsrcMgr != null)
			return m_rsrcMgr.buildMessage(m_msgid, locale, m_arg1, m_arg2);
		return super.getMessage();
	}

	public String getHTML() {
		return m_html;
	}

	public void setHTML(String html) {
		m_html = html;
	}

	/** Gives the target this exception's message, parent and HTML. */
	public void copyTo(AgoException target) {
		target.m_parent = m_parent;
		target.m_rsrcMgr = m_rsrcMgr;
		target.m_msgid = m_msgid;
		target.m_arg1 = m_arg1;
		target.m_arg2 = m_arg2;
		target.m_html = m_html;
	}

	public static void rethrow(Throwable ex, String message) throws AgoException {
		if (ex instanceof AgoException && message == null)
			throw (AgoException) ex;
		throw new AgoUnrecoverableSystemException(ex, (message != null || ex == null) ? message : ex.toString());
	}

	public static void rethrow(Throwable ex, AgoRsrcMgr rsrcMgr, int msgid) throws AgoException {
		rethrow(ex, rsrcMgr, msgid, null, null);
	}

	public static void rethrow(Throwable ex, AgoRsrcMgr rsrcMgr, int msgid, Object arg1) throws AgoException {
		rethrow(ex, rsrcMgr, msgid, arg1, null);
	}

	/**
	 * Throws the exception itself when it is an AgoException and no message is given, else an
	 * AgoUnrecoverableSystemException with the message of the id that wraps it.
	 */
	public static void rethrow(Throwable ex, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2)
		throws AgoException {
		if (rsrcMgr == null)
			rethrow(ex, null);
		throw new AgoUnrecoverableSystemException(ex, rsrcMgr, msgid, arg1, arg2);
	}

	/**
	 * The error page of the server that the exception or one of its parents carries: its text
	 * without tags, and the link of its first A HREF (or null).
	 * @return the text and the link, or null when no parent carries HTML
	 */
	public static String[] getServerErrorHtmlParsed(Throwable ex) {
		String html = null;
		for (Throwable th = ex; th != null && html == null; th = getParent(th))
			if (th instanceof AgoException)
				html = ((AgoException) th).getHTML();
		if (html == null)
			return null;
		String href = null;
		int i = html.indexOf("A HREF=\"");
		if (i >= 0) {
			i += "A HREF=\"".length();
			int j = html.indexOf('"', i);
			if (j > i)
				href = html.substring(i, j);
		}
		String text = html.replaceAll("(?s)<(head|script|style)\\b.*?</\\1>", "").replaceAll("<[^>]*>", " ");
		return new String[] { text.replaceAll("\\s+", " ").trim(), href };
	}

	/**
	 * The message of an exception followed by the messages of its parents, one a line; an
	 * exception without a message gives its class name, and a message that repeats the one
	 * before it is left out.
	 */
	public static String getExceptionMessage(Throwable ex) {
		StringBuffer s = new StringBuffer();
		String last = null;
		for (Throwable th = ex; th != null; th = getParent(th)) {
			String msg = th.getMessage();
			if (msg == null || msg.length() == 0)
				msg = th.getClass().getName();
			if (!msg.equals(last))
				s.append((last != null) ? "\n" : "").append(msg);
			last = msg;
		}
		return s.toString();
	}

	/** The innermost parent of an exception, or the exception itself when it has none. */
	public static Throwable getParentException(Throwable ex) {
		Throwable parent;
		while ((parent = getParent(ex)) != null)
			ex = parent;
		return ex;
	}

	private static Throwable getParent(Throwable ex) {
		Throwable parent = (ex instanceof AgiParentedException)
			? ((AgiParentedException) ex).getExceptionParent() : ex.getCause();
		return (parent == ex) ? null : parent;
	}
}
