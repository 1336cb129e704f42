/*
 * Reports a failure of the underlying database, adding an error code to what
 * AgoUnrecoverableSystemException holds; no constructor sets the code, so it stays 0 until
 * setErrorCode is called.
 */
package com.syrorio.rt.util;

/**
 * A failure of the database under the system, with the database's error code.
 */
public class AgoSystemDatabaseException extends AgoUnrecoverableSystemException {
	public AgoSystemDatabaseException() {
	}

	public AgoSystemDatabaseException(String message) {
		super(message);
	}

	public AgoSystemDatabaseException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoSystemDatabaseException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoSystemDatabaseException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoSystemDatabaseException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}

	/**
	 * A plain int with no range check; any value, negative ones included, is stored as given.
	 */
	private int m_errorCode;

	public int getErrorCode() {
		return m_errorCode;
	}

	public void setErrorCode(int errorCode) {
		m_errorCode = errorCode;
	}
}
