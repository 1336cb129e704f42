package com.syrorio.shr.mime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the head of a message from a stream: a start line, then header
 * fields "Name: value" (a line that begins with a space or tab continues the
 * previous field) up to an empty line. The stream stays at the body.
 */
public class MimeParser
{
	private InputStream m_input;
	private MimeParserFactory m_factory;

	public MimeParser(InputStream input, MimeParserFactory factory)
	{
		m_input = input;
		m_factory = factory;
	}

	public MimeHeaderHolder parse() throws IOException
	{
		String line = readLine();
		while (line != null && line.length() == 0)
			line = readLine();	// tolerate a CRLF left after a body
		if (line == null)
			throw new EOFException("Connection closed before a reply");
		MimeHeaderHolder holder = m_factory.createHeaderHolder(line);
		String name = null;
		StringBuffer value = null;
		while ((line = readLine()) != null && line.length() > 0)
		{
			if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && name != null)
			{
				value.append(' ').append(line.trim());
				continue;
			}
			if (name != null)
				holder.addHeader(name, value.toString());
			int colon = line.indexOf(':');
			if (colon <= 0)
				throw new IOException("Malformed header line: " + line);
			name = line.substring(0, colon).trim();
			value = new StringBuffer(line.substring(colon + 1).trim());
		}
		if (name != null)
			holder.addHeader(name, value.toString());
		return holder;
	}

	/** A line in ISO-8859-1 without its CRLF or LF; null at the end of the stream. */
	public String readLine() throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = m_input.read()) != -1)
		{
			if (c == '\n')
				break;
			sb.append((char)c);
		}
		if (c == -1 && sb.length() == 0)
			return null;
		int len = sb.length();
		if (len > 0 && sb.charAt(len - 1) == '\r')
			sb.setLength(len - 1);
		return sb.toString();
	}
}
