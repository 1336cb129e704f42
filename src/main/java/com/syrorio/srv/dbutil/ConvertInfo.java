package com.syrorio.srv.dbutil;

/**
 * A value to convert for a column: its java.sql.Types code and the value; the column width
 * that callers pass is not needed for the conversions.
 */
public class ConvertInfo
{
	private int    m_type;
	private Object m_value;

	public ConvertInfo(int type, Object value, int width)
	{
		m_type = type;
		m_value = value;
	}

	public int getType() { return m_type; }
	public Object getValue() { return m_value; }
}
