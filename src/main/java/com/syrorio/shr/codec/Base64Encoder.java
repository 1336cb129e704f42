package com.syrorio.shr.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Encodes the bytes of an input stream (or of a string, as UTF-8) as Base64 text on an output
 * stream, optionally broken into MIME lines of 76 characters.
 */
public class Base64Encoder
{
	private InputStream m_in;
	private OutputStream m_out;
	private boolean m_lineBreaks;

	public Base64Encoder(InputStream in, OutputStream out, boolean lineBreaks)
	{
		m_in = in;
		m_out = out;
		m_lineBreaks = lineBreaks;
	}

	public Base64Encoder(String input)
	{
		this(new ByteArrayInputStream(input.getBytes(java.nio.charset.StandardCharsets.UTF_8)), null, false);
	}

	public void process() throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = m_in.read(buf)) != -1)
			data.write(buf, 0, n);
		Base64.Encoder enc = m_lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
		m_out.write(enc.encode(data.toByteArray()));
		m_out.flush();
	}

	/** Encodes the string given to the constructor and returns the Base64 text. */
	public String processString()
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
		return new String(out.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII);
	}
}
