/*
 * Extends AgoException with three details of a failed row operation. Each constructor only passes
 * its arguments to the matching AgoException constructor.
 */
package com.syrorio.rt.util;

/**
 * Base of the errors of the data and admin APIs. A failed row operation names its row key,
 * command code and field.
 */
public class AgoApiException extends AgoException {
	public AgoApiException() {
	}

	public AgoApiException(String message) {
		super(message);
	}

	public AgoApiException(Throwable parent, String message) {
		super(parent, message);
	}

	public AgoApiException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public AgoApiException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public AgoApiException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}

	/**
	 * No constructor sets these three fields; only the setters fill them, so a thrown exception
	 * may carry none of them and readers must allow for null or the default char.
	 */
	private String m_rowKey;
	private char m_commandCode;
	private String m_fieldName;

	public String getRowKey() {
		return m_rowKey;
	}

	public void setRowKey(String rowKey) {
		m_rowKey = rowKey;
	}

	public char getCommandCode() {
		return m_commandCode;
	}

	public void setCommandCode(char commandCode) {
		m_commandCode = commandCode;
	}

	public String getFieldName() {
		return m_fieldName;
	}

	public void setFieldName(String fieldName) {
		m_fieldName = fieldName;
	}
}
