package com.syrorio.rt.util;

import java.net.URL;

/**
 * An HTTP request answered with a status outside 2xx. The HTML body of the answer may be
 * attached with setHTML.
 */
public class AgoHTTPStatusException extends AgoException {
	private int m_status;
	private URL m_url;

	public AgoHTTPStatusException(int status, URL url) {
		super("HTTP " + status + ((url != null) ? " " + url : ""));
		m_status = status;
		m_url = url;
	}

	public int getStatus() {
		return m_status;
	}

	public URL getURL() {
		return m_url;
	}
}
