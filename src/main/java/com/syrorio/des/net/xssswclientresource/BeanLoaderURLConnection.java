package com.syrorio.des.net.xssswclientresource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection to a resource of a BeanLoader (an "xssswclientresource" URL): its content is the
 * resource's stream from the handler's loader.
 */
public class BeanLoaderURLConnection extends URLConnection {
	private final Handler m_handler;
	private InputStream m_in;

	public BeanLoaderURLConnection(Handler handler, URL url) {
		super(url);
		m_handler = handler;
	}

	public void connect() throws IOException {
		if (connected)
			return;
		String name = m_handler.getResourceName();
		if (name.startsWith("/"))
			name = name.substring(1);
		m_in = m_handler.getLoader().getResourceAsStream(name);
		if (m_in == null)
			throw new FileNotFoundException(url.toString());
		connected = true;
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return m_in;
	}

	public String getContentType() {
		return guessContentTypeFromName(m_handler.getResourceName());
	}
}
