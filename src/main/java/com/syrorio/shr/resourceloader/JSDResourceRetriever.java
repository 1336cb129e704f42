/*
 * Lists and opens resources through a JarSourceDesc read from the descriptor at a URL: the names
 * come from the descriptor, and each name resolves to the URL of its file.
 */
package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.shr.util.JarSourceDesc;
import com.syrorio.shr.util.MalformedJSDLineException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * The files that a jar source descriptor (.jsd) lists, under their resource names.
 */
public class JSDResourceRetriever extends PvResourceRetriever
{
	private JarSourceDesc m_jsd;

	public JSDResourceRetriever(URL jsdURL)
		throws MalformedJSDLineException, FileNotFoundException, IOException, AgoSecurityException, AgoUnrecoverableSystemException
	{
		// The superclass takes the descriptor's URL first; a malformed descriptor line then makes
		// construction fail.
		super(jsdURL);
		m_jsd = new JarSourceDesc(jsdURL);
	}

	public String[] getResourceNames()
	{
		ArrayList names = m_jsd.getResourceNames();
		return (String[]) names.toArray(new String[names.size()]);
	}

	public URL getResource(String resourceName)
	{
		return m_jsd.getFileUrl(resourceName);
	}

	public InputStream getResourceAsInputStream(String resourceName) throws Exception
	{
		URL url = getResource(resourceName);
		// A name the descriptor does not map to a URL throws ResourceNotFoundException rather than
		// opening anything.
		if (url == null)
			throw new ResourceNotFoundException(resourceName);
		return AgoURLHelper.openStream(url);
	}
}
