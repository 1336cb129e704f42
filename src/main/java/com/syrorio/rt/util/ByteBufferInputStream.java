/*
 * Exposes a ByteBuffer as an InputStream by forwarding read, skip and available to the buffer's
 * own read cursor, so bytes are consumed in place rather than copied. Constructors given existing
 * data rewind that cursor to the start first. getBuffer detaches the buffer, leaving the stream
 * without one until setBuffer supplies another.
 */
package com.syrorio.rt.util;

import java.io.InputStream;

public class ByteBufferInputStream extends InputStream
{
    public ByteBufferInputStream()
	{
	    m_byteBuffer = new ByteBuffer();
	}

	public ByteBufferInputStream(ByteBuffer byteArray)
	{
	    m_byteBuffer = byteArray;
		m_byteBuffer.resetPos();
	}

	public ByteBufferInputStream(String s)
	{
	    m_byteBuffer = new ByteBuffer(s);
	    m_byteBuffer.resetPos();
	}

	public ByteBufferInputStream(byte[] bytes)
	{
	    m_byteBuffer = new ByteBuffer(bytes);
	    m_byteBuffer.resetPos();
	}

	/**
	 * Takes over the output stream's buffer, leaving that stream without one, so bytes written
	 * there can be read back here; a null argument gives an empty buffer.
	 */
	public ByteBufferInputStream(ByteBufferOutputStream out)
	{
	    if (null !=  out) {
	        m_byteBuffer = out.getBuffer();
	        m_byteBuffer.resetPos();
	    } else {
	        m_byteBuffer = new ByteBuffer();
	    }
	}

	public synchronized int read() {
		return m_byteBuffer.read();
	}

	public synchronized int read(byte[] outbuf) {
		return m_byteBuffer.read(outbuf, 0, outbuf.length);
	}

	public synchronized int read(byte[] outbuf, int offset, int len) {
		return m_byteBuffer.read(outbuf, offset, len);
	}

	public synchronized long skip(long charCnt) {
		return m_byteBuffer.skip(charCnt);
	}

	public int available() {
		return m_byteBuffer.available();
	}

	/**
	 * Rewinds to the first byte; there is no mark to return to.
	 */
	public synchronized void reset() {
	    m_byteBuffer.resetPos();
	}

	public int size() {
		return m_byteBuffer.size();
	}
	
	public synchronized ByteBuffer getBuffer() {
	    ByteBuffer buf = m_byteBuffer;
	    m_byteBuffer = null;
	    return buf;
	}
	
	public synchronized ByteBuffer setBuffer(ByteBuffer buffer) {
	    ByteBuffer ret = m_byteBuffer;
	    m_byteBuffer = buffer;
	    return ret;
	}
	
	private ByteBuffer m_byteBuffer;
}
