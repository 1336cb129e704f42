package com.syrorio.srv.sqlgen;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * One query of a data set, as the query generator wrote it. A unit with an object is run by that
 * object's result (an SQL select, or a full-text query); a unit without one works on the rows of
 * the unit before it: it sorts them by its order expressions or drops repeated rows.
 */
public class SqlUnit
{
	String    m_sql;
	ArrayList m_values = new ArrayList();
	int[]     m_colIds;
	int[]     m_colBinds;
	int       m_colBound;
	ArrayList m_where;
	ArrayList m_order;
	boolean   m_distinct;
	Object    m_object;

	SqlUnit() {}

	public String getSql() { return m_sql; }
	/** The columns of the data set's row that the query's result columns fill, in order. */
	public int[] getColIds() { return m_colIds; }
	/** The columns of the previous unit's rows whose values the query takes as parameters. */
	public int[] getColBinds() { return m_colBinds; }
	public int getColBound() { return m_colBound; }
	/** Expressions that each row must satisfy beyond the query itself, or null. */
	public ArrayList getWhere() { return m_where; }
	/** Order-by expressions of a sorting unit, or null. */
	public ArrayList getOrder() { return m_order; }
	public boolean isDistinct() { return m_distinct; }
	public Object getObject() { return m_object; }

	/** Queries over several rows of the previous unit at once are not generated. */
	public boolean canOptimize() { return false; }

	public String getOptimizedSelect(int rowCount) { return m_sql; }

	/**
	 * Sets the values of the query's where clause as its first parameters; returns the number
	 * of the next parameter.
	 */
	public int bindValues(PreparedStatement st) throws SQLException
	{
		for (int i = 0; i < m_values.size(); i++)
			st.setObject(i + 1, m_values.get(i));
		return m_values.size() + 1;
	}
}
