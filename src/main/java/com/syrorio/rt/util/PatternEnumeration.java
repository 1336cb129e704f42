/*
 * Filters an Enumeration of PviPatternMatchObject items, yielding only those whose getName matches
 * a PatternMatcher pattern. It reads one match ahead: findNext fills m_current, and
 * hasMoreElements reports whether that look-ahead exists.
 */
package com.syrorio.rt.util;

import java.util.Enumeration;

public class PatternEnumeration implements Enumeration
{
	private PatternMatcher m_matcher;
	private Enumeration  m_enum;
	private boolean m_hasMoreElements;
	private Object  m_current;

	public PatternEnumeration(Enumeration e,
								 String pattern)
	{
		this (e, pattern, false);
	}

	public PatternEnumeration(Enumeration e, 
								 String pattern, 
								 boolean ignoreCase)
	{
		m_matcher = new PatternMatcher(pattern, ignoreCase);
		// With a null source, hasMoreElements stays false.
		if (e != null)
		{
			m_enum = e;
			m_hasMoreElements = true;
			m_current = findNext();
			m_hasMoreElements = (m_current != null);
		}
	}

    public boolean hasMoreElements() 
    {
		return (m_hasMoreElements);
    }

    public Object nextElement() 
    {
		Object result = m_current;
		m_current = findNext();
		m_hasMoreElements = (m_current != null);
		return (result);
    }

	private Object findNext()
	{
		for (;;) 
		{
			if (!m_enum.hasMoreElements()) 
			{
				return (null);
			}
			Object e = m_enum.nextElement();
			// Every element must be a PviPatternMatchObject; any other type throws
			// ClassCastException here.
			PviPatternMatchObject obj = (PviPatternMatchObject) e;
			if (m_matcher.isMatch(obj.getName())) 
			{
				return (e);
			}
		}
	}
}
