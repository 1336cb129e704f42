package com.syrorio.rt.util;

import java.net.URLStreamHandlerFactory;

/**
 * The URL stream handler factory that the applications install with
 * AGC.setURLStreamHandlerFactory; the dialect is handed to the servlet
 * requests that its connections send.
 */
public interface AgiURLStreamHandlerFactory extends URLStreamHandlerFactory
{
	public void setLanguage(String dialect);
}
