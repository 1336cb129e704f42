/*
 * Reports a missing right; AgoURLHelper.checkForServerError throws it for HTTP 401 and 403, with
 * an AgoHTTPStatusException as parent and the URL and status text as the two message arguments.
 */
package com.syrorio.rt.util;

/**
 * The caller lacks the right to do what it asked.
 */
public class AgoSecurityException extends AgoApiException {
	public AgoSecurityException() {
	}

	public AgoSecurityException(String message) {
		super(message);
	}

	public AgoSecurityException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoSecurityException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoSecurityException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoSecurityException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
