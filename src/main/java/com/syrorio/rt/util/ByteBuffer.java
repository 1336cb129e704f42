/*
 * Holds a growing byte sequence as a linked chain of pages, with appends going to the last page
 * (m_writeBuf) and reads following a separate cursor (m_readBuf) forward through m_next. A new
 * page is chained only once the write page is full, so each page's m_offset is the count of bytes
 * in all earlier pages, and getPosition and seek use it to map an absolute index to a page. size()
 * comes from the m_inuse total, so every write path updates both the page's count and this total.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ByteBuffer {

    public ByteBuffer()
    {
        this(g_ARRAY_DELTA);
    }

    /**
     * Only a positive array_delta replaces the 4096 size used for pages added later.
     */
    public ByteBuffer(int array_delta)
    {
        m_allBufs = m_writeBuf = m_readBuf = new Buffer(array_delta);
        if (array_delta > 0) {
            m_pageSz = array_delta;
        }
    }

    /**
     * Wraps bs as the first page; size() reports bs.length and later writes add pages after it.
     */
    public ByteBuffer(byte[] bs)
    {
        m_allBufs = m_writeBuf = m_readBuf = new Buffer(bs);
        m_inuse = bs.length;
    }

    public ByteBuffer(String s)
    {
        this(s.getBytes());
    }

    public ByteBuffer(InputStream in) throws IOException {
        this(in, g_ARRAY_DELTA);
    }

    /**
     * Fills each page to capacity before chaining a new m_pageSz page, so every page but the last
     * stays full and the m_offset values stay correct.
     */
    public ByteBuffer(InputStream in, int initialSize) throws IOException {
		this(initialSize);
        int bytesRead;
		while (true) {
			if (m_writeBuf.m_inuse == m_writeBuf.m_buf.length) {
				Buffer buf = new Buffer(m_pageSz);
				buf.addAfter(m_writeBuf);
				m_writeBuf = buf;
			}
			bytesRead = in.read(m_writeBuf.m_buf, m_writeBuf.m_inuse, m_writeBuf.m_buf.length - m_writeBuf.m_inuse);
			// A negative count from InputStream.read marks end of stream; what was read stays
			// stored with the read cursor still at the start.
			if (bytesRead <= g_END_OF_BUFFER) {
                return;
            }
            m_writeBuf.m_inuse += bytesRead;
            m_inuse += bytesRead;
        }
	}

    /**
     * Rewinds reading to the first byte while keeping every page, so the same data can be read
     * again.
     */
    public void resetPos() {
        m_readBuf = m_allBufs;
        for (Buffer b=m_allBufs;b!=null;b=b.m_next) {
            b.resetPos();
        }
    }

    /**
     * Copies only each page's used bytes, in chain order; an array write can create pages larger
     * than m_pageSz, so page capacity plays no part here.
     */
    public byte[] toByteArray() {
        byte[] ba = new byte[size()];
        int destPos = 0;
        for (Buffer b=m_allBufs; b !=null; b=b.m_next) {
            System.arraycopy(b.m_buf, 0, ba, destPos, b.m_inuse);
            destPos += b.m_inuse;
        }
        return ba;
    }

    /**
     * Decodes with the platform's default charset.
     */
    public String toString() {
        return new String(toByteArray());
    }

    public String toString(String outputEncoding) throws UnsupportedEncodingException {
		return new String(toByteArray(), StringMisc.getEncodingName(outputEncoding));
	}

	public int available() {
        int a = 0;
        for (Buffer b=m_readBuf;b!=null;b=b.m_next) {
            a += (b.m_inuse - b.m_pos);
        }
        return a;
    }

    public int size() {
        return m_inuse;
    }

    /**
     * Only the first page is cleared and made both the read and the write page, and the size total
     * restarts at zero.
     */
    public void reset() {
        Buffer start = m_allBufs;
        start.reset();
        m_writeBuf = m_readBuf = start;
        m_inuse = 0;
    }

    protected synchronized byte[] getBuffer() {
        return toByteArray();
    }

	/**
	 * The & 0xFF returns bytes as 0–255 so they never collide with the -1 end marker; drained
	 * pages are stepped over.
	 */
	public int read() {
		while (m_readBuf.m_pos >= m_readBuf.m_inuse)
		{
			if (m_readBuf.m_next == null)
				return g_END_OF_BUFFER;

			m_readBuf = m_readBuf.m_next;
			m_readBuf.m_pos = 0;
		}
		return m_readBuf.m_buf[m_readBuf.m_pos++] & 0xFF;
	}

    /**
     * Drains the current page before moving to the next, so a read near the end returns fewer than
     * cnt, and it returns -1 only when nothing was copied.
     */
    public int read(byte[] dest, int dest_pos, int cnt)
	{
		int toRead, totalRead=0;
		for (;;)
		{
			if (m_readBuf.m_pos < m_readBuf.m_inuse) {
				toRead = Math.min(m_readBuf.m_inuse-m_readBuf.m_pos, cnt);
				System.arraycopy(m_readBuf.m_buf, m_readBuf.m_pos, dest, dest_pos, toRead);
				m_readBuf.m_pos += toRead;
				dest_pos += toRead;
				totalRead += toRead;
				cnt -= toRead;
			}
			if (cnt == 0 || m_readBuf.m_next == null)
			{
				break;
			}
			m_readBuf = m_readBuf.m_next;
			m_readBuf.m_pos = 0;
		}
		return (totalRead > 0) ? totalRead : g_END_OF_BUFFER;
    }

    /**
     * Clamps the skip to the bytes left; e.g. size 10, position 4 and skipCnt 100 give 6, with a
     * target of 10.
     */
    public long skip(long skipCnt) {
        int len = size();
        int curpos = getPosition();
        if ((curpos + skipCnt) > len)
        {
            skipCnt = len - curpos;
        }
        if (skipCnt <= 0) {
            return 0;
        }
        if (!seek((int)(curpos + skipCnt))) {
            // seek stops short of size(), so the end is reached through the last page.
            m_readBuf = m_writeBuf;
            m_readBuf.m_pos = m_readBuf.m_inuse;
        }
        return skipCnt;
    }

    /**
     * Target must lie inside some page's used bytes, so seek(size()) returns false. The search
     * walks from the current page when the target is ahead and from the first page when it is
     * behind; e.g. with full 4096-byte pages, seek(5000) from page 0 stops at page 1 (offset 4096)
     * with m_pos 904.
     */
    public final boolean seek(int desiredPosition)
	{
        if (desiredPosition < 0)
            return false;

		int currentPosition;
		if ((currentPosition = getPosition()) == desiredPosition &&
			desiredPosition < m_readBuf.m_offset + m_readBuf.m_inuse)
		{
			return true;
		}

		currentPosition = getPosition();
		if (desiredPosition >= m_readBuf.m_offset && desiredPosition < m_readBuf.m_offset + m_readBuf.m_inuse)
		{
			m_readBuf.m_pos = desiredPosition - m_readBuf.m_offset;
			return true;
		}

		Buffer curBuf = (desiredPosition >= m_readBuf.m_offset)
			? m_readBuf
			: m_allBufs;
		for ( ; curBuf != null; curBuf = curBuf.m_next)
		{
			if (desiredPosition < curBuf.m_offset + curBuf.m_inuse)
			{
				m_readBuf = curBuf;
				m_readBuf.m_pos = desiredPosition - curBuf.m_offset;
				return true;
			}
		}
		return false;
	}

	public final int getPosition()
	{
		return m_readBuf.m_offset + m_readBuf.m_pos;
	}

    public void write(int i) {
        if (m_writeBuf.m_inuse >= m_writeBuf.m_buf.length) {
            Buffer newBuf = new Buffer(m_pageSz);
            newBuf.addAfter(m_writeBuf);
            m_writeBuf = newBuf;
        }
        m_writeBuf.m_buf[m_writeBuf.m_inuse++] = (byte)i;
        ++m_inuse;
    }

    /**
     * Fills the rest of the write page, then puts any remainder in one new page sized
     * max(remainder, m_pageSz). For example, with 4096-byte pages and 4000 used, writing 10000
     * copies 96 and adds a full 9904-byte page.
     */
    public void write(byte[] src, int src_pos, int cnt)
	{
		int len = Math.min(m_writeBuf.m_buf.length - m_writeBuf.m_inuse, cnt);
		if (len > 0)
		{
			System.arraycopy(src, src_pos, m_writeBuf.m_buf, m_writeBuf.m_inuse, len);			// copy as much as possible to the current write buffer
			src_pos += len;
			m_writeBuf.m_inuse += len;
			m_inuse += len;
			cnt -= len;
		}

		if(cnt > 0) {
			int size = (cnt > m_pageSz) ? cnt : m_pageSz;
			Buffer newBuf = new Buffer(size);					// create a new buffer
			System.arraycopy(src, src_pos, newBuf.m_buf, 0, cnt);						// copy remainder
			newBuf.m_inuse = cnt;							// in use = bytes to write
			newBuf.addAfter(m_writeBuf);
			m_writeBuf = newBuf;
			m_inuse += cnt;
		}
    }

    public void writeTo(OutputStream out) throws IOException {
   		for (Buffer b = m_allBufs; b != null; b = b.m_next) {
			out.write(b.m_buf, 0, b.m_inuse);
   		}
    }

	/**
	 * m_allBufs is the chain head, m_readBuf the page holding the read cursor, and m_writeBuf the
	 * last page, which receives appends.
	 */
	protected Buffer m_allBufs, m_readBuf, m_writeBuf;
	protected int m_inuse;
	protected int m_pageSz = g_ARRAY_DELTA;

	private static final int g_ARRAY_DELTA = 4096;
	private static final int g_END_OF_BUFFER = -1;
}
