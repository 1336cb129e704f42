package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Replays bytes that were already read from a stream (for example while sniffing its header),
 * then goes on with the rest of the stream.
 */
public class NibbledInputStream extends InputStream
{
	private InputStream m_in;
	private byte[] m_head;
	private int m_headLen;
	private int m_pos;

	public NibbledInputStream(InputStream in, byte[] head, int headLen)
	{
		m_in = in;
		m_head = head;
		m_headLen = headLen;
	}

	public int read() throws IOException
	{
		if (m_pos < m_headLen)
			return m_head[m_pos++] & 0xff;
		return m_in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		if (len == 0)
			return 0;
		if (m_pos < m_headLen)
		{
			int n = Math.min(len, m_headLen - m_pos);
			System.arraycopy(m_head, m_pos, b, off, n);
			m_pos += n;
			return n;
		}
		return m_in.read(b, off, len);
	}

	public int available() throws IOException
	{
		return (m_headLen - m_pos) + m_in.available();
	}

	public void close() throws IOException
	{
		m_in.close();
	}
}
