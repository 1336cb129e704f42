package com.syrorio.shr.util;

import java.io.IOException;

/**
 * Thrown when an entry is added to an archive that already holds an entry of that name.
 */
public class JarDuplicateEntryException extends IOException
{
	private String m_entryName;

	public JarDuplicateEntryException(String entryName)
	{
		super("Duplicate entry: " + entryName);
		m_entryName = entryName;
	}

	public String getEntryName()
	{
		return m_entryName;
	}
}
