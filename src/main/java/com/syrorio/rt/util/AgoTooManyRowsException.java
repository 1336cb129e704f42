/*
 * Signals that a query returned more rows than allowed; an AgoApiException subtype with no state
 * of its own, whose constructors each pass their arguments on unchanged to the superclass
 * constructor.
 */
package com.syrorio.rt.util;

/**
 * A query gave more rows than allowed.
 */
public class AgoTooManyRowsException extends AgoApiException {
	public AgoTooManyRowsException() {
	}

	public AgoTooManyRowsException(String message) {
		super(message);
	}

	public AgoTooManyRowsException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoTooManyRowsException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoTooManyRowsException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoTooManyRowsException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
