/*
 * Exception type for when the other side speaks an unsupported version. Each constructor passes
 * its arguments unchanged to the matching AgoException constructor, and the message is either text
 * or a resource manager with a numeric id and optional arguments.
 */
package com.syrorio.rt.util;

/**
 * The other side speaks a version that this one does not support.
 */
public class AgoVersionUnsupportedException extends AgoException {
	public AgoVersionUnsupportedException() {
	}

	public AgoVersionUnsupportedException(String message) {
		super(message);
	}

	public AgoVersionUnsupportedException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoVersionUnsupportedException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoVersionUnsupportedException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoVersionUnsupportedException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
