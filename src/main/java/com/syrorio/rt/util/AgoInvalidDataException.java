/*
 * Thrown for data that break a column or row rule; it adds no fields of its own, and each
 * constructor passes its arguments unchanged to the AgoApiException constructor of the same shape.
 */
package com.syrorio.rt.util;

/**
 * Data that break a rule of their column or row.
 */
public class AgoInvalidDataException extends AgoApiException {
	public AgoInvalidDataException() {
	}

	public AgoInvalidDataException(String message) {
		super(message);
	}

	public AgoInvalidDataException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoInvalidDataException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoInvalidDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoInvalidDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
