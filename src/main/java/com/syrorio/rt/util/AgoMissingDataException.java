/*
 * Thrown when a required value is absent; it holds no state of its own, and its six constructors
 * forward message text, cause, resource manager, message id and arguments to AgoApiException
 * unchanged.
 */
package com.syrorio.rt.util;

/**
 * A required value is missing.
 */
public class AgoMissingDataException extends AgoApiException {
	public AgoMissingDataException() {
	}

	public AgoMissingDataException(String message) {
		super(message);
	}

	public AgoMissingDataException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoMissingDataException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoMissingDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoMissingDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
