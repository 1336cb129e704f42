/*
 * Carries one upload's original path, MIME type and content bytes to file upload listeners; the
 * constructor sets all three fields, and the getters only read them afterwards.
 */
package com.syrorio.shr.page;

import java.util.EventObject;

public class AgpFileUploadEvent extends EventObject {
	private String m_filename;
	private String m_mimetype;
	private byte[] m_content;

	public AgpFileUploadEvent(Object source, String filename, String mimetype, byte[] content) {
		super(source);
	    m_content = content;
	    m_mimetype = mimetype;
	    m_filename = filename;
	}

	public final byte[] getContent() {
		return m_content;
	}

	public final String getContentType() {
		return m_mimetype;
	}

	public final String getOriginalPath() {
		return m_filename;
	}
}
