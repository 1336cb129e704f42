package com.syrorio.srv.dbutil;

/**
 * A value to convert for a column: its java.sql.Types code, the value and the column width.
 */
public class ConvertInfo
{
	private int    m_type;
	private Object m_value;
	private int    m_width;

	public ConvertInfo(int type, Object value, int width)
	{
		m_type = type;
		m_value = value;
		m_width = width;
	}

	public int getType() { return m_type; }
	public Object getValue() { return m_value; }
	public int getWidth() { return m_width; }
}
