/*
 * Exposes a ByteBuffer as an OutputStream: writes append to the buffer's page chain, while
 * toByteArray, writeTo and toString copy the whole content from the first page without moving the
 * read cursor. getBuffer detaches the buffer so it can be handed to a ByteBufferInputStream, which
 * shares the data instead of copying it.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteBufferOutputStream extends OutputStream
{
    public ByteBufferOutputStream()
	{
	    m_byteBuffer = new ByteBuffer();
	}

	public ByteBufferOutputStream(ByteBuffer byteArray)
	{
	    m_byteBuffer = byteArray;
	}

	/**
	 * Takes the input stream's buffer, or starts empty if that stream has none; new writes append
	 * after the existing bytes.
	 */
	public ByteBufferOutputStream(ByteBufferInputStream s)
	{
        m_byteBuffer = s.getBuffer();
        if (null == m_byteBuffer) {
            m_byteBuffer = new ByteBuffer();
        }
	}

	/**
	 * Copies through a 4096-byte scratch array and stops at the first read that returns zero or
	 * less.
	 */
	public ByteBufferOutputStream(InputStream s) throws IOException {
		byte[] buf = new byte[g_ARRAY_DELTA];
		int read;
		m_byteBuffer = new ByteBuffer();
		while ((read = s.read(buf)) > 0)
		{
			m_byteBuffer.write(buf, 0, read);
		}
	}

	public void write(int i) {
		m_byteBuffer.write(i);
	}

	public void write(byte buf[]) {
		m_byteBuffer.write(buf, 0, buf.length);
	}

	public void write(byte buf[], int off, int len) {
		m_byteBuffer.write(buf, off, len);
	}

	public void writeTo(OutputStream out)
		throws IOException
	{
		m_byteBuffer.writeTo(out);
	}

	public byte[] toByteArray() {
		return m_byteBuffer.toByteArray();
	}

	public void reset()
	{
		m_byteBuffer.reset();
	}
	
	public int size()
	{
		return m_byteBuffer.size();
	}
	
	public String toString()
	{
		return m_byteBuffer.toString();
	}

	public String toString(String enc) throws UnsupportedEncodingException
	{
		return m_byteBuffer.toString(enc);
	}

    public ByteBuffer getBuffer() {
        ByteBuffer buf = m_byteBuffer;
        m_byteBuffer = null;
        return buf;
    }

    public ByteBuffer setBuffer(ByteBuffer buffer) {
        ByteBuffer ret = m_byteBuffer;
        m_byteBuffer = buffer;
        return ret;
    }

    private ByteBuffer m_byteBuffer;
    
    private static final int g_ARRAY_DELTA = 4096;
}
