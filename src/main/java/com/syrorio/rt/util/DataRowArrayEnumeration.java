/*
 * Hands out rows[0] to rows[count-1] in order, stopping at count rather than the array length, so
 * only the filled front of a larger array is enumerated.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the first count rows of an array of rows.
 */
public class DataRowArrayEnumeration implements Enumeration
{
	private AgiDataRow[] m_rows;
	private int m_count;
	private int m_pos;

	/**
	 * Count above rows.length makes nextElement throw ArrayIndexOutOfBoundsException.
	 */
	public DataRowArrayEnumeration(AgiDataRow[] rows, int count)
	{
		m_rows = rows;
		m_count = count;
	}

	public boolean hasMoreElements()
	{
		return m_pos < m_count;
	}

	public Object nextElement()
	{
		if (m_pos >= m_count)
			throw new NoSuchElementException();
		return m_rows[m_pos++];
	}
}
