/*
 * Walks an array once from index 0, handing out each element in order and throwing
 * NoSuchElementException past the end.
 */
package com.syrorio.shr.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of an array (none when made without one).
 */
public class ArrayEnumeration implements Enumeration
{
	private Object[] m_array;
	/**
	 * Index of the next element; it only grows, so an enumeration cannot restart.
	 */
	private int m_pos;

	public ArrayEnumeration()
	{
		this(new Object[0]);
	}

	public ArrayEnumeration(Object[] array)
	{
		m_array = array;
	}

	public boolean hasMoreElements()
	{
		return m_pos < m_array.length;
	}

	public Object nextElement()
	{
		if (m_pos >= m_array.length)
			throw new NoSuchElementException();
		return m_array[m_pos++];
	}
}
