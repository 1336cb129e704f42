/*
 * Signals that a row source has no more rows, as AgiDataSource.getNextRows declares. It adds no
 * members; each constructor forwards to the matching AgoApiException one.
 */
package com.syrorio.rt.util;

/**
 * No more rows to read.
 */
public class AgoEndOfRowsException extends AgoApiException {
	public AgoEndOfRowsException() {
	}

	public AgoEndOfRowsException(String message) {
		super(message);
	}

	public AgoEndOfRowsException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoEndOfRowsException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoEndOfRowsException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoEndOfRowsException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
