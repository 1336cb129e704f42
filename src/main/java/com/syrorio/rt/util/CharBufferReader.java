/*
 * Adapts a CharBuffer to the Reader interface, forwarding reads, skip and size to the buffer's
 * read cursor. Constructors given existing data rewind that cursor to the start. The field becomes
 * null after close or getBuffer, and the reading and counting methods then answer as an ended,
 * empty stream (-1 for reads, 0 for counts); setBuffer attaches another buffer.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.Reader;

public class CharBufferReader extends Reader
{
    public CharBufferReader()
    {
        m_charBuffer = new CharBuffer();
    }

    public CharBufferReader(CharBuffer ca)
    {
        m_charBuffer = ca;
        m_charBuffer.resetPos();
    }

    /**
     * Uses whatever the writer's getBuffer returns, falling back to a new empty buffer when that
     * is null.
     */
    public CharBufferReader(CharBufferWriter o)
    {
        if (null !=  o) {
            m_charBuffer = o.getBuffer();
            if (m_charBuffer == null)
                m_charBuffer = new CharBuffer();
            m_charBuffer.resetPos();
        } else {
            m_charBuffer = new CharBuffer();
        }
    }

    public CharBufferReader(String s)
    {
        m_charBuffer = new CharBuffer(s);
        m_charBuffer.resetPos();
    }

    public CharBufferReader(char[] c)
    {
        m_charBuffer = new CharBuffer(c);
        m_charBuffer.resetPos();
    }

    public int available()
    {
        if (m_charBuffer == null)
            return 0;

        return m_charBuffer.available();
    }

    /**
     * Drops the reference without altering the buffer; later reads return -1.
     */
    public void close() throws IOException 
    {
        m_charBuffer = null;
    }

    /**
     * Detaches and returns the buffer, so the caller owns it and this reader reports end of
     * stream.
     */
    public synchronized CharBuffer getBuffer()
    {
        CharBuffer ret = m_charBuffer;
        m_charBuffer = null;
        return ret;
    }

	public synchronized int read()
	{
        if (m_charBuffer == null)
            return -1;

        return m_charBuffer.read();
    }

    public synchronized int read(char[] outbuf)
	{
        if (m_charBuffer == null)
            return -1;

        return m_charBuffer.read(outbuf, 0, outbuf.length);
    }

    public synchronized int read(char[] outbuf, int offset, int len)
	{
        if (m_charBuffer == null)
            return -1;

        return m_charBuffer.read(outbuf, offset, len);
    }

    /**
     * Rewinds to the first char, since there is no mark to return to.
     */
    public synchronized void reset()
	{
        if (m_charBuffer == null)
            return;

        m_charBuffer.resetPos();
    }

    public synchronized CharBuffer setBuffer(CharBuffer newBuffer)
	{
        CharBuffer ret = m_charBuffer;
        m_charBuffer = newBuffer;
        return ret;
    }

  	public int size()
	{
        if (m_charBuffer == null)
            return 0;

        return m_charBuffer.size();
    }

	public synchronized long skip(long charCnt)
	{
        if (m_charBuffer == null)
            return 0;

        return m_charBuffer.skip(charCnt);
    }

    private CharBuffer m_charBuffer;
}
