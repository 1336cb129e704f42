/*
 * Holds a growing char sequence in a chain of CBuffer pages. Appends go to the last page
 * (m_writeBuf), and reads follow a separate cursor (m_readBuf) forward through m_next. A page is
 * chained only once the write page is full, so each page's m_offset equals the chars in all
 * earlier pages, letting seek and getPosition turn an absolute index into a page and position.
 * size() comes from m_inuse, which every write path updates, while available, read and the limited
 * writeTo all work from the cursor.
 */
package com.syrorio.rt.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class CharBuffer 
{
	private static final int g_ARRAY_DELTA = 4096;
	private static final int g_END_OF_BUFFER = -1;


    public CharBuffer()
    {
        this(g_ARRAY_DELTA);
    }

    /**
     * Only a positive arraySz replaces the 4096 size used for pages added later.
     */
    public CharBuffer(int arraySz)
    {
        m_allBufs = m_writeBuf = m_readBuf = new CBuffer(arraySz);
        if (arraySz > 0) {
            m_pageSz = arraySz;
        }
    }
        
    public CharBuffer(Reader r) throws IOException {
        this(r, g_ARRAY_DELTA);
    }

    /**
     * Fills each page to capacity before chaining a new m_pageSz page, until Reader.read returns a
     * negative count.
     */
    public CharBuffer(Reader r, int arraySz) throws IOException {
		this(arraySz);
        int bytesRead;
		while (true) {
			if (m_writeBuf.m_inuse == m_writeBuf.m_buf.length) {
                CBuffer b = new CBuffer(m_pageSz);
				b.addAfter(m_writeBuf);
				m_writeBuf = b;
			}
			bytesRead = r.read(m_writeBuf.m_buf, m_writeBuf.m_inuse, m_writeBuf.m_buf.length - m_writeBuf.m_inuse);
			if (bytesRead <= g_END_OF_BUFFER)
			{
				break;
			}
            m_writeBuf.m_inuse += bytesRead;
            m_inuse += bytesRead;
		}
    }
        
    /**
     * Copies s into one page of exactly its length; for an empty string that page has no room, so
     * the first write adds a 4096-char page.
     */
    public CharBuffer(String s)
    {
        this(s.length());
        m_writeBuf.m_inuse = m_inuse = s.length();
        s.getChars(0, m_writeBuf.m_inuse, m_writeBuf.m_buf, 0);
    }
    
    /**
     * Uses buf itself as the page, without copying it, and counts all of it as data.
     */
    public CharBuffer(char[] buf)
    {
        m_allBufs = m_writeBuf = m_readBuf = new CBuffer(buf);
        m_inuse = buf.length;
    }
    
    /**
     * Counts only the first inuse chars as data; later writes fill the rest of buf before any new
     * page is added.
     */
    public CharBuffer(char[] buf, int inuse)
    {
        m_allBufs = m_writeBuf = m_readBuf = new CBuffer(buf);
        m_readBuf.m_inuse = inuse;
        m_inuse = inuse;
    }
    
    public int available() {
        int a = 0;
        for (CBuffer b=m_readBuf;b!=null;b=b.m_next) {
            a += (b.m_inuse - b.m_pos);
        }
        return a;
    }
    
    protected synchronized char[] getBuffer() {
        return toCharArray();
    }
    
    /**
     * Reports "iso-8859-1" when every used char on every page passes CBuffer.isISO_8859_1, which
     * includes an empty buffer; otherwise reports "unicode".
     */
    public String getEncoding ()
    {
        return isISO_8859_1() ? "iso-8859-1" : "unicode";
    }
    
	public final int getPosition()
	{
		return m_readBuf.m_offset + m_readBuf.m_pos;
	}

	private boolean isISO_8859_1()
    {
        for (CBuffer b=m_allBufs; b != null; b=b.m_next) {
            if (!b.isISO_8859_1()) {
                return false;
            }
        }
        return true;
    }

	/**
	 * Steps over drained pages and returns -1 only after the last page is drained.
	 */
	public int read()
	{
		while (m_readBuf.m_pos >= m_readBuf.m_inuse)
		{
			if (m_readBuf.m_next == null)
				return g_END_OF_BUFFER;
				
			m_readBuf = m_readBuf.m_next;
			m_readBuf.m_pos = 0;
		}
		return m_readBuf.m_buf[m_readBuf.m_pos++];
	}
	
    /**
     * Copies up to cnt chars across page boundaries and returns the count copied, or -1 when none
     * were.
     */
    public int read(char[] dest, int dest_pos, int cnt)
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
	 * CBuffer.reset also clears m_next, so every later page drops out of the chain.
	 */
	public void reset()
	{
        CBuffer start = m_allBufs;
        start.reset();
        m_writeBuf = m_readBuf = start;
        m_inuse = 0;

	}
	
	public void resetPos() {
        m_readBuf = m_allBufs;
        for (CBuffer b=m_allBufs;b!=null;b=b.m_next) {
            b.resetPos();
        }
    }

	/**
	 * A target must lie inside some page's used chars, so seek(size()) returns false. The search
	 * starts at the current page when the target is ahead and at the first page when it is behind;
	 * e.g. with full 4096-char pages, seek(5000) lands on page 1 at m_pos 904.
	 */
	public final boolean seek(int desiredPosition)
	{
        if(desiredPosition < 0)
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
		
		CBuffer curBuf = (desiredPosition >= m_readBuf.m_offset) 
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
	
	public int size()
	{
		return m_inuse;
	}
	
	/**
	 * For example, with size 10, position 4 and skipCnt 100, the skip is clamped to 6; seek(10)
	 * fails, so the fallback seeks to 9 and reads one char, ending at position 10.
	 */
	public long skip(long skipCnt)
	{
		int len = size();
		int curpos = getPosition();

		// check to make sure we don't go beyond the 
		// end of the array
		if ((curpos + skipCnt) > len)
		{
			skipCnt = len - curpos;
		}
			
		if (skipCnt <= 0) {
			return 0;
		}
		if (!seek((int)(curpos + skipCnt))) {
			// the end of the data is not a seek target, so stop on the last char and step past it
			seek((int)(curpos + skipCnt) - 1);
			read();
		}
		return skipCnt;
	}
	
	/**
	 * Copies only each page's used chars in chain order, since page capacities can exceed their
	 * data.
	 */
	public char[] toCharArray()
	{
        int sz = size();
        char[] ca = new char[sz];
        int destPos = 0;
        for (CBuffer b=m_allBufs; b !=null; b=b.m_next) {
            System.arraycopy(b.m_buf, 0, ca, destPos, b.m_inuse);
            destPos += b.m_inuse;
        }
        return ca;
	}

    public String toString()
    {
        return new String(toCharArray());
    }

    public void write(int i) {
        if (m_writeBuf.m_inuse >= m_writeBuf.m_buf.length) {
            // buffer is full, we need to create a new one
            // and add it to the list
            CBuffer newBuf = new CBuffer(m_pageSz);
            newBuf.addAfter(m_writeBuf);
            m_writeBuf = newBuf;
        }
        m_writeBuf.m_buf[m_writeBuf.m_inuse++] = (char)i;
        ++m_inuse;
    }
    
    /**
     * Fills the current page, then puts any remainder in one new page sized max(remainder,
     * m_pageSz), which is then full.
     */
    public void write(char[] src, int src_pos, int cnt)
	{
		int len = Math.min(m_writeBuf.m_buf.length - m_writeBuf.m_inuse, cnt);
		if (len > 0) {
			System.arraycopy(src, src_pos, m_writeBuf.m_buf, m_writeBuf.m_inuse, len);			// copy as much as possible to the current write buffer
			src_pos += len;
			m_writeBuf.m_inuse += len;
			m_inuse += len;
			cnt -= len;
		}

		if(cnt > 0) {	
			int size = (cnt > m_pageSz) ? cnt : m_pageSz;
			CBuffer newBuf = new CBuffer(size);                 // create a new buffer
			System.arraycopy(src, src_pos, newBuf.m_buf, 0, cnt); // copy remainder
			newBuf.m_inuse = cnt;				                // in use = bytes to write
			newBuf.addAfter(m_writeBuf);
			m_writeBuf = newBuf;
			m_inuse += cnt;
		}
    }

    public void writeTo(Writer out) throws IOException {
   		for (CBuffer b = m_allBufs; b != null; b = b.m_next) {
			out.write(b.m_buf, 0, b.m_inuse);
   		}
    }

	/**
	 * Sends chars from the read cursor onward to out, at most maxChars, and advances the cursor as
	 * read does; returns -1 when nothing was written, e.g. when the cursor is already at the end.
	 */
	public int writeTo(Writer out, int maxChars) throws IOException {
		int toWrite, totalWritten=0;
		for (;;)
		{
			if (m_readBuf.m_pos < m_readBuf.m_inuse) {
				toWrite = Math.min(m_readBuf.m_inuse-m_readBuf.m_pos, maxChars);
				out.write(m_readBuf.m_buf, m_readBuf.m_pos, toWrite);
				m_readBuf.m_pos += toWrite;
				totalWritten += toWrite;
				maxChars -= toWrite;
			}
			if (maxChars == 0 || m_readBuf.m_next == null)
			{
				break;
			}
			
			m_readBuf = m_readBuf.m_next;
			m_readBuf.m_pos = 0;
		}
		return (totalWritten > 0) ? totalWritten : g_END_OF_BUFFER;
	}

	/**
	 * m_allBufs is the chain head, m_readBuf the page holding the read cursor, and m_writeBuf the
	 * last page, which receives appends.
	 */
	protected CBuffer m_allBufs, m_readBuf, m_writeBuf;
	protected int m_inuse;
	protected int m_pageSz = g_ARRAY_DELTA;
}
