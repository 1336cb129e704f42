package com.syrorio.rt.util;

/**
 * The data of a DataStore's row-modified event: the cursor on the row, the property that changed
 * (by name, or by column number when the name is null) and its old and new values.
 */
public class AgDataChangedInfo
{
	private DataCursor m_cursor;
	private String m_property;
	private int m_column = -1;
	private Object m_oldValue;
	private Object m_newValue;

	public AgDataChangedInfo(DataCursor cursor, String property, Object oldValue, Object newValue)
	{
		m_cursor = cursor;
		m_property = property;
		m_oldValue = oldValue;
		m_newValue = newValue;
	}

	public AgDataChangedInfo(DataCursor cursor, int column, Object oldValue, Object newValue)
	{
		m_cursor = cursor;
		m_column = column;
		m_oldValue = oldValue;
		m_newValue = newValue;
	}

	public DataCursor getCursor() { return m_cursor; }

	public String getProperty() { return m_property; }

	public int getColumn() { return m_column; }

	public Object getOldValue() { return m_oldValue; }

	public Object getNewValue() { return m_newValue; }
}
