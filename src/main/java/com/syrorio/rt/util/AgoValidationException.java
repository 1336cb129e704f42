/*
 * Exception type for a value that failed validation. Each constructor passes its arguments
 * unchanged to the matching AgoApiException constructor, with the message as text or as a resource
 * manager and numeric id.
 */
package com.syrorio.rt.util;

/**
 * A value failed validation.
 */
public class AgoValidationException extends AgoApiException {
	public AgoValidationException() {
	}

	public AgoValidationException(String message) {
		super(message);
	}

	public AgoValidationException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoValidationException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoValidationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoValidationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
