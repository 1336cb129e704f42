package com.syrorio.srv.sqlgen;

/**
 * What the query generator keeps with a column's NamedVariable: whether the column is part of
 * the final result or only an intermediate one.
 */
public class SqlVar
{
	private static final SqlVar FINAL = new SqlVar(true);
	private static final SqlVar INTERMEDIATE = new SqlVar(false);

	private boolean m_final;

	private SqlVar(boolean isFinal)
	{
		m_final = isFinal;
	}

	public static SqlVar init(boolean isFinal)
	{
		return isFinal ? FINAL : INTERMEDIATE;
	}

	public boolean isFinal()
	{
		return m_final;
	}
}
