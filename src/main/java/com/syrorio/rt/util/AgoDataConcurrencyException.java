/*
 * Marks an update that met data changed since it was read. It adds nothing to AgoApiException;
 * each constructor forwards to the matching one, and the row key, command code and field come from
 * the inherited setters.
 */
package com.syrorio.rt.util;

/**
 * Data changed by someone else since they were read.
 */
public class AgoDataConcurrencyException extends AgoApiException {
	public AgoDataConcurrencyException() {
	}

	public AgoDataConcurrencyException(String message) {
		super(message);
	}

	public AgoDataConcurrencyException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoDataConcurrencyException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoDataConcurrencyException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoDataConcurrencyException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
