package com.syrorio.rt.util;

import java.io.InputStream;

/**
 * This class implements the <code>java.io.InputStream</code> interface
 * for unicode outputting the correct byte stream on a <code>java.lang.String</code>.
 * <p>
 * It works like <code>java.io.StringBufferInputStream</code> 
 * except that it returns a two-byte representation
 * of a <i>Java</i> <code>String</code>.
 * <p>
 */
public
class UnicodeStringBufferInputStream extends InputStream {
    /**
     * The string from which bytes are read.
     */
    protected String m_buffer;

    /**
     * The index of the next byte to read.
     */
    protected int m_pos;

    /**
     * The number of valid bytes in the buffer.
     */
    protected int m_count;

    /**
     * Creates a <code>UnicodeStringBufferInputStream</code>
     * so that it  uses <code>s</code> as its
     * buffer array. The buffer array contains exactly the
     * characters of the <code>String</code> <code>s</code>.
     *
     * @param      s   the input buffer.
     */
    public UnicodeStringBufferInputStream(String s) {
        this.m_buffer = s;
        m_pos = 0;
        // A null string throws here. Each char gives two bytes, high byte first, so "Hi" becomes
        // 00 48 00 69 with m_count 4.
        m_count = s.length() * 2; // Two bytes per char.
    }

    /**
     * Returns the number of bytes that can be read from this input
     * stream without blocking.
     *
     * @return     the value of the <code>count</code> field minus the current
     *             reading position.
     */
    public synchronized int available() {
        return m_count - m_pos;
    }

    /**
     * Reads the next byte of data from this input stream. 
     * @return     the next byte of data, or <code>-1</code> if the end of the
     *             stream is reached. The 2 bytes of a char are returned in
     *             MSB order.
     */
    public synchronized int read() {
        int retval = -1;

        if (m_pos < m_count)
        {
            char cur = m_buffer.charAt(m_pos / 2);            
            // Even positions return the high byte and odd ones the low byte. Results are 0..255,
            // or -1 at the end.
            if ((m_pos & 1) == 0)
            {
                retval = (cur >> 8) & 0x00FF;
            }
            else
            {
                retval = (cur) & 0x00FF;
            }
            m_pos++;
        }
        return retval;
    }

    /**
     * Reads up to <code>len</code> bytes of data from this input stream
     * into an array of bytes.  Less than <code>len</code> bytes
     * will be read if the end of the data stream is reached.
     * @param      b     the buffer into which the data is read.
     * @param      off   the start offset of the data.
     * @param      len   the maximum number of bytes to read.
     * @return     the total number of bytes read into the buffer, or
     *             <code>-1</code> if there is no more data because the end of
     *             the stream has been reached.
     */
    public synchronized int read(byte b[], int off, int len) {
        if (m_pos >= m_count) {
            return -1;
        }
        // Clamps to what is left. It returns 0 only for a nonpositive len, and -1 takes priority
        // once the end is reached.
        if (m_pos + len > m_count)
            len = m_count - m_pos;
        if (len <= 0) {
            return 0;
        }
        int i;
        // Example: from m_pos 0 on "Hi" with len 3, b gets 00 48 00 and m_pos ends at 3,
        // mid-character.
        for (i = m_pos; i < m_pos + len; i++)
        {
            char cur = m_buffer.charAt(i / 2);
            if ((i & 1) == 0)
            {
                b[off++] = (byte)((cur >> 8) & 0x00FF); // MSB
            }
            else
            {
                b[off++] = (byte)((cur) & 0x00FF); // LSB
            }
        }
        m_pos = i;
        return len;
    }

    /**
     * Resets the string input stream to begin reading from the beginning
     * of the string.
     */
    public synchronized void reset() {
        // Always rewinds to the start; no marked position is kept.
        m_pos = 0;
    }

    /**
     * Skips <code>n</code> bytes of input from this input stream. Fewer
     * bytes might be skipped if the end of the stream is reached.
     *
     * @param      n   the number of bytes to be skipped.
     * @return     the actual number of bytes skipped.
     */
    public synchronized long skip(long n) {
        // Negative counts skip nothing, and larger ones stop at the end.
        if (n < 0) {
            return 0;
        }
        if (n > m_count - m_pos) {
            n = m_count - m_pos;
        }
        m_pos += n;
        return n;
    }
}
