/*
 * Signals metadata that fails to parse; MetaTextParser.fatal throws it with the header version and
 * line in the message. Each constructor with arguments hands them unchanged to the matching
 * AgoException constructor.
 */
package com.syrorio.rt.util;

/**
 * MetaData text or bytes that do not parse.
 */
public class MalformedMetaDataException extends AgoException {
	public MalformedMetaDataException() {
	}

	public MalformedMetaDataException(String message) {
		super(message);
	}

	public MalformedMetaDataException(Throwable parent, String message) {
		super(parent, message);
	}

	public MalformedMetaDataException(AgoRsrcMgr rsrcMgr, int msgid) {
		super(rsrcMgr, msgid);
	}

	public MalformedMetaDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid) {
		super(parent, rsrcMgr, msgid);
	}

	public MalformedMetaDataException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgid, Object arg1, Object arg2) {
		super(parent, rsrcMgr, msgid, arg1, arg2);
	}
}
