/*
 * Holds a mutable span with a start and an end position, which callers can shift, widen or test
 * against a position.
 */
package com.syrorio.des.impl.dom;

public class BufPos
{
	private int m_start, m_end;
	
	public BufPos()
	{
	}
	
	public BufPos(int start, int end)
	{
		m_start = start;
		m_end = end;
	}
	
	public int getEnd(){ return m_end; }
	public int getStart(){ return m_start; }
        public void grow(int amount){ m_end = m_end + amount; }
        /**
         * Both ends count as inside: for start 4 and end 9, inside(9) is true and length() gives
         * 5.
         */
        public boolean inside(int position){
          if (position >= m_start && position <= m_end)
            return true;
          else
            return false;
        }
        // return the length of this selected area
        public int length(){return m_end-m_start;}
        public void reposition(int dif){m_start += dif;m_end += dif;}
	public void setEnd(int end){ m_end = end; }
	public void setStart(int start){ m_start = start; }
	
	public String toString() { return "Pos start:"+m_start+" end:"+m_end+"."; }
}
