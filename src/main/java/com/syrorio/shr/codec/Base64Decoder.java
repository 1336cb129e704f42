package com.syrorio.shr.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Decodes Base64 text from an input stream (or a string) to bytes on an output stream. Line
 * breaks and other white space are skipped; any other character outside Base64 is an error.
 */
public class Base64Decoder
{
	private InputStream m_in;
	private OutputStream m_out;

	public Base64Decoder(InputStream in, OutputStream out)
	{
		m_in = in;
		m_out = out;
	}

	public Base64Decoder(String input)
	{
		this(new ByteArrayInputStream(input.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)), null);
	}

	public void process() throws IOException, Base64FormatException
	{
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int c;
		while ((c = m_in.read()) != -1)
		{
			if (!Character.isWhitespace((char)c))
				text.write(c);
		}
		try
		{
			m_out.write(Base64.getDecoder().decode(text.toByteArray()));
		}
		catch (IllegalArgumentException e)
		{
			throw new Base64FormatException(e.getMessage());
		}
		m_out.flush();
	}

	/** Decodes the string given to the constructor and returns the bytes as UTF-8 text. */
	public String processString() throws Base64FormatException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		m_out = out;
		try
		{
			process();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.toString());
		}
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
	}
}
