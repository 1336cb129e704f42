package com.syrorio.shr.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads lines, passing over blank lines and lines that start (after white space) with the
 * comment prefix.
 */
public class LineCommentReader extends BufferedReader
{
	private String m_prefix;

	public LineCommentReader(Reader in, String commentPrefix)
	{
		super(in);
		m_prefix = commentPrefix;
	}

	public String readLine() throws IOException
	{
		String line;
		while ((line = super.readLine()) != null)
		{
			String t = line.trim();
			if (t.length() > 0 && !t.startsWith(m_prefix))
				return line;
		}
		return null;
	}
}
