/*
 * Filters an enumeration of Relationship objects to those with the given table, compared by
 * identity, at either end. It reads one match ahead: the constructor and nextElement both call
 * advance, so hasMoreElements only tests the held match.
 */
package com.syrorio.rts.rtsutil;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * The relationships of an enumeration that have the given table at one of their ends.
 */
class RelationshipEnumeration implements Enumeration
{
	private Enumeration m_all;
	private Table m_table;
	private Relationship m_next;

	RelationshipEnumeration(Enumeration all, Table table)
	{
		m_all = all;
		m_table = table;
		advance();
	}

	private void advance()
	{
		m_next = null;
		// At the end of m_all, m_next stays null and the enumeration is over.
		while (m_next == null && m_all.hasMoreElements()) {
			Relationship rel = (Relationship)m_all.nextElement();
			if (rel.getTable1() == m_table || rel.getTable2() == m_table)
				m_next = rel;
		}
	}

	public boolean hasMoreElements()
	{
		return m_next != null;
	}

	public Object nextElement()
	{
		if (m_next == null)
			throw new NoSuchElementException();
		Relationship rel = m_next;
		advance();
		return rel;
	}
}
