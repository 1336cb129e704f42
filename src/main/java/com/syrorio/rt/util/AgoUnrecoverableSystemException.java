/*
 * Exception type for system failures that a retry does not mend. Each constructor passes its
 * arguments unchanged to the matching AgoSystemException constructor, and the message arrives
 * either as text or as a resource manager with a numeric id and optional arguments.
 */
package com.syrorio.rt.util;

/**
 * A system failure that a retry does not mend.
 */
public class AgoUnrecoverableSystemException extends AgoSystemException {
	public AgoUnrecoverableSystemException() {
	}

	public AgoUnrecoverableSystemException(String message) {
		super(message);
	}

	public AgoUnrecoverableSystemException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoUnrecoverableSystemException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoUnrecoverableSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoUnrecoverableSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
