package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.TreeExpression;

/**
 * One table of a data set as the query generator sees it: its columns (NamedVariables whose
 * colid is the column's place in the data set's row), its keys, its row-level security
 * expressions, and, for a full-text table, the full-text query.
 */
public class Entity
{
	String           m_tableName;
	String           m_dataSrcName;
	boolean          m_separateQuery;
	TreeExpression[] m_security;
	NamedVariable[]  m_vars;
	int[]            m_pkeys;
	int[]            m_fkeys;
	String[]         m_aliases;
	Object           m_object;
	String           m_queryString;
	String           m_dbTableName;
	MetaData         m_dbProperties;

	private Entity() {}

	/**
	 * @param separateQuery the entity starts a new query (another data source, or a full-text
	 *        query) instead of joining the one before it.
	 * @param object the table's row info, which makes the result of its query.
	 * @param queryString the full-text query of a full-text table, else null.
	 * @param dbTableName the table's name in the database.
	 */
	public static Entity init(String tableName, String dataSrcName, boolean separateQuery,
		TreeExpression[] security, NamedVariable[] vars, int[] pkeys, int[] fkeys, String[] aliases,
		Object object, String queryString, String dbTableName, MetaData dbProperties)
	{
		Entity e = new Entity();
		e.m_tableName = tableName;
		e.m_dataSrcName = dataSrcName;
		e.m_separateQuery = separateQuery;
		e.m_security = security;
		e.m_vars = vars;
		e.m_pkeys = pkeys;
		e.m_fkeys = fkeys;
		e.m_aliases = aliases;
		e.m_object = object;
		e.m_queryString = queryString;
		e.m_dbTableName = dbTableName != null ? dbTableName : tableName;
		e.m_dbProperties = dbProperties;
		return e;
	}

	/** The name the generated SQL uses for the table. */
	String sqlTableName()
	{
		return com.syrorio.srv.sql.AgSqlQGenerator.quote(m_dbTableName);
	}

	NamedVariable findVar(int colid)
	{
		for (int i = 0; i < m_vars.length; i++)
			if (m_vars[i] != null && m_vars[i].getColid() == colid)
				return m_vars[i];
		return null;
	}

	public void dump()
	{
		System.out.println("  entity " + m_tableName + " of " + m_dataSrcName + (m_separateQuery ? ", separate query" : "")
			+ (m_queryString != null ? ", full text: " + m_queryString : ""));
		for (int i = 0; i < m_vars.length; i++)
			if (m_vars[i] != null)
				System.out.println("    " + m_vars[i].getColid() + ": " + m_vars[i].getName() + " (" + m_vars[i].getDBName() + ")");
	}
}
