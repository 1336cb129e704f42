/*
 * Extends AgoSystemException, so it inherits an HTTP status set through setStatus;
 * AgoSystemException.getStatus(Throwable) returns that status when it is not 0, and otherwise
 * walks on through the causes. The constructors only forward their arguments.
 */
package com.syrorio.rt.util;

/**
 * A system failure that may pass, such as a lost connection.
 */
public class AgoTransientSystemException extends AgoSystemException {
	public AgoTransientSystemException() {
	}

	public AgoTransientSystemException(String message) {
		super(message);
	}

	public AgoTransientSystemException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoTransientSystemException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoTransientSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoTransientSystemException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
