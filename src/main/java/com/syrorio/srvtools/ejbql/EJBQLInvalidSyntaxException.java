/*
 * Pairs a message with an optional cause, and getMessage puts the cause's message on a new line
 * after its own.
 */
package com.syrorio.srvtools.ejbql;

public class EJBQLInvalidSyntaxException extends Exception {
	private Exception m_rootCause;
	private String m_msg;

	public EJBQLInvalidSyntaxException(Exception rootCause) {
		// rootCause must not be null here, since its message is read at once.
		this(rootCause.getMessage(), rootCause);
	}
	public EJBQLInvalidSyntaxException(String msg) {
		this(msg, null);
	}
	public EJBQLInvalidSyntaxException(String msg, Exception rootCause) {
		super();
		m_msg       = msg;
		m_rootCause = rootCause;
	}
	public String getMessage() {
		if (m_rootCause != null) {
			return m_msg + "\n" + "Parser returns: " + m_rootCause.getMessage();
		} else {
			return m_msg;
		}
	}
	public Exception getRootCause() {
		return m_rootCause;
	}

}
