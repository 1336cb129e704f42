/*
 * Reports that a result did not arrive in time; as an AgoApiException subtype with no state of its
 * own, it is built only through constructors that each forward their arguments to the matching
 * superclass constructor.
 */
package com.syrorio.rt.util;

/**
 * A result did not come within the allowed time.
 */
public class AgoResultTimeoutException extends AgoApiException {
	public AgoResultTimeoutException() {
	}

	public AgoResultTimeoutException(String message) {
		super(message);
	}

	public AgoResultTimeoutException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoResultTimeoutException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoResultTimeoutException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoResultTimeoutException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
