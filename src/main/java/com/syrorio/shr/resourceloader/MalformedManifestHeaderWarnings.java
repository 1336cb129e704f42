package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoException;

/**
 * Reports the lines of a manifest that are not "Key: Value" headers.
 */
public class MalformedManifestHeaderWarnings extends AgoException
{
	private String[] m_lines;

	public MalformedManifestHeaderWarnings(String[] lines)
	{
		super("Malformed manifest headers: " + String.join(" | ", lines));
		m_lines = lines;
	}

	public String[] getLines()
	{
		return m_lines;
	}
}
