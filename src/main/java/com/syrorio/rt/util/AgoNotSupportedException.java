/*
 * Signals an operation the object does not support; it extends AgoException directly rather than
 * AgoApiException like the data exceptions beside it, and its constructors only forward their
 * arguments.
 */
package com.syrorio.rt.util;

/**
 * The operation is not supported by this object.
 */
public class AgoNotSupportedException extends AgoException {
	public AgoNotSupportedException() {
	}

	public AgoNotSupportedException(String message) {
		super(message);
	}

	public AgoNotSupportedException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoNotSupportedException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoNotSupportedException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoNotSupportedException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
