package com.syrorio.rt.util;

/**
 * A failure of the system rather than of the caller's data. It may carry the HTTP status of
 * the request that failed.
 */
public class AgoSystemException extends AgoApiException {
	public AgoSystemException() {
	}

	public AgoSystemException(String message) {
		super(message);
	}

	public AgoSystemException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoSystemException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}

	private int m_status;

	public int getStatus() {
		return m_status;
	}

	public void setStatus(int status) {
		m_status = status;
	}

	/**
	 * The HTTP status that the exception or the first of its parents that has one carries, or 0.
	 */
	public static int getStatus(Throwable ex) {
		for (; ex != null; ex = (ex.getCause() == ex) ? null : ex.getCause()) {
			if (ex instanceof AgoHTTPStatusException)
				return ((AgoHTTPStatusException) ex).getStatus();
			if (ex instanceof AgoSystemException && ((AgoSystemException) ex).getStatus() != 0)
				return ((AgoSystemException) ex).getStatus();
		}
		return 0;
	}
}
