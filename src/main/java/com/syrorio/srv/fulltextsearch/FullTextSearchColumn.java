package com.syrorio.srv.fulltextsearch;

/**
 * A key column of a full-text table: its name, java.sql.Types code and width.
 */
public class FullTextSearchColumn
{
	private String  m_name;
	private int     m_type;
	private Integer m_width;

	public FullTextSearchColumn(String name, int type, Integer width)
	{
		m_name = name;
		m_type = type;
		m_width = width;
	}

	public String getName() { return m_name; }
	public int getType() { return m_type; }
	public Integer getWidth() { return m_width; }
}
