package com.syrorio.rt.event;

import com.syrorio.rt.util.AgiRowCursor;

import java.beans.PropertyChangeEvent;

/**
 * A property change that also tells who made it (the change source code), the row cursor and
 * column of a row data change, and carries a corrected value that a validation listener may set.
 */
public class AgoPropertyChangeEvent extends PropertyChangeEvent
{
	private int m_changeSource;
	private AgiRowCursor m_rowCursor;
	private int m_columnIndex = -1;
	private Object m_correctedValue;

	public AgoPropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue, int changeSource)
	{
		super(source, propertyName, oldValue, newValue);
		m_changeSource = changeSource;
	}

	public AgoPropertyChangeEvent(Object source, String propertyName, Object oldValue, Object newValue, int changeSource,
		boolean propagated, AgiRowCursor rowCursor, int columnIndex)
	{
		this(source, propertyName, oldValue, newValue, changeSource);
		m_rowCursor = rowCursor;
		m_columnIndex = columnIndex;
	}

	public int getChangeSource() { return m_changeSource; }

	public AgiRowCursor getRowCursor() { return m_rowCursor; }

	public int getColumnIndex() { return m_columnIndex; }

	public Object getCorrectedValue() { return m_correctedValue; }

	public void setCorrectedValue(Object value) { m_correctedValue = value; }
}
