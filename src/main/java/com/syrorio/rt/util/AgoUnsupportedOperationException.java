/*
 * Exception type for an operation this object does not support. Each constructor passes its
 * arguments unchanged to the matching AgoApplicationException constructor, and the message is
 * given either as plain text or as a resource manager with a numeric message id and up to two
 * arguments.
 */
package com.syrorio.rt.util;

/**
 * Unchecked: the operation is not supported by this object.
 */
public class AgoUnsupportedOperationException extends AgoApplicationException {
	public AgoUnsupportedOperationException() {
	}

	public AgoUnsupportedOperationException(String message) {
		super(message);
	}

	public AgoUnsupportedOperationException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoUnsupportedOperationException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoUnsupportedOperationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoUnsupportedOperationException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
