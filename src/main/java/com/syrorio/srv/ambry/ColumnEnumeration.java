/*
 * Enumerates only the column entries of a shared vector that belong to one data source and table.
 * m_next always rests on the next matching entry, or on the vector's size when none remain, so
 * hasMoreElements is a simple bounds check.
 */
package com.syrorio.srv.ambry;

import java.util.Enumeration;
import java.util.Vector;

class ColumnEnumeration implements Enumeration
{
    private Vector m_fields;
    private String m_dataSrcName;
    private String m_tableName;
    private int m_next;

    ColumnEnumeration(Vector fields, String dataSrcName, String tableName)
    {
	m_fields = fields;
	m_dataSrcName = dataSrcName;
	m_tableName = tableName;
	m_next = 0;
	// Positions m_next on the first match so hasMoreElements is correct before any nextElement
	// call.
	findNextColumnForTable();
    }

    private void findNextColumnForTable()
    {
	while(m_next < m_fields.size())
	{
	    AmbryColumnInfo ci = (AmbryColumnInfo)(m_fields.elementAt(m_next));
	    if (m_dataSrcName.equals(ci.getDataSrcName()) && m_tableName.equals(ci.getTableName()))
		break;
	    m_next++;
	}
    }

    public boolean hasMoreElements()
    {
	return m_next < m_fields.size();
    }

    public Object nextElement()
    {
	if (!hasMoreElements())
	    return null;
	Object retval = m_fields.elementAt(m_next);
	m_next++;
	findNextColumnForTable();
	return retval;
    }
}
