/*
 * One page of a CharBuffer chain: a char array, the count of chars used, a read cursor and the
 * absolute index of its first char.
 */
package com.syrorio.rt.util;

final class CBuffer
{
    CBuffer(int arraySz)
    {
        m_buf = new char[arraySz];
        m_inuse = m_pos = m_offset = 0;
        m_next = null;
    }
    
    CBuffer(char[] buf) 
    {
        m_buf = buf;
        m_inuse = buf.length;
        m_pos = m_offset = 0;
        m_next = null;
    }
    
    /**
     * Starts this page where last's data ends; e.g. last at offset 4096 with 4096 used gives
     * offset 8192.
     */
    void addAfter(CBuffer last) 
    {
        last.m_next = this;
        m_offset = last.m_offset + last.m_inuse;
    }
    
    /**
     * False if any used char is above 0xFF or falls in the C1 control range 0x80–0x9F; an empty
     * page passes.
     */
    boolean isISO_8859_1()
    {
        for (int i = 0; i < m_inuse; i++) {
            char ch = m_buf[i];
            if ((ch > 0x00FF) || ((ch >= 0x0080) && (ch <= 0x009F))) {
                return false;
            }
        }
        return true;
    }
    
    void reset() 
    {
        m_inuse = m_pos = m_offset = 0;
        m_next = null;
    }
    
    void resetPos() 
    {
        m_pos = 0;
    }
    
    CBuffer m_next = null;
    char[] m_buf;
    int m_pos;
    int m_inuse;
    int m_offset;
}
