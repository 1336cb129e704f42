/*
 * Enumerates a table node's primary key columns in the order of its PRIMARYKEY child's _Columns
 * array, yielding for each the table's matching COLUMN node.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.MetaData;

import java.util.Enumeration;

/**
 *	A class to enumerate a table's primary key columns
 */
class PrimaryKeyEnumeration
	implements Enumeration
{
	private	MetaData		m_table;
	private	String []		m_columnNames;
	/**
	 * Stays -1 when the table has no primary key or no _Columns value.
	 */
	private	int				m_nextCol = -1;

	PrimaryKeyEnumeration( MetaData table )
	{
		m_table = table;
		MetaData primaryKeyNode = m_table.findChild(
			"PRIMARYKEY", null, null );
		if (primaryKeyNode != null)
		{
			m_columnNames = primaryKeyNode.getStringArrayValue(
				"_Columns" );
			if (m_columnNames != null)
				m_nextCol = 0;
		}
	}

	public boolean hasMoreElements()
	{
		if ((m_columnNames != null) &&
			(m_nextCol < m_columnNames.length ) )
		{
			return true;
		}
		return false;
	}

	public Object nextElement()
	{
		// Returns null once the columns run out, instead of throwing.
		if ( !hasMoreElements() )
			return null;

		// Lookup ignores case; a listed name with no COLUMN child yields null, and iteration goes
		// on.
		return m_table.findChildIgnoreCase("COLUMN",
			"Name", m_columnNames[m_nextCol++] );
	}
}
