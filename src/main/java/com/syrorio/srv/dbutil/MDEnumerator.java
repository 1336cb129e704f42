/*
 * Walks a metadata node's children in sibling order, yielding only those whose type matches
 * ignoring case; the next match is found ahead, so hasMoreElements just checks it and a null
 * parent yields nothing.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the children of a metadata node that have one type, ignoring case.
 */
public class MDEnumerator implements Enumeration
{
	private MetaData m_next;
	private String m_type;

	public MDEnumerator(MetaData parent, String type)
	{
		m_type = type;
		m_next = skip(parent == null ? null : parent.getFirstChild());
	}

	private MetaData skip(MetaData m)
	{
		while (m != null && !m_type.equalsIgnoreCase(m.getType()))
			m = m.getNextMetaData();
		return m;
	}

	public boolean hasMoreElements()
	{
		return m_next != null;
	}

	public Object nextElement()
	{
		if (m_next == null)
			throw new NoSuchElementException();
		MetaData m = m_next;
		// Searching ahead now keeps m_next the next match, or null once the siblings run out.
		m_next = skip(m.getNextMetaData());
		return m;
	}
}
