/*
 * Adapts the shared SQL handler to SQL Server: DECIMAL and NUMERIC values are bound as BigDecimal,
 * booleans render as 1 or 0, and concatenation uses +. executeInsertStmt first has preInsert fill
 * each uniqueidentifier column with a NEWID() value. When the row has an auto-increment column, it
 * appends an @@identity query to the insert and copies the returned key back into the row.
 */
package com.syrorio.shr.ejb2.sql.Microsoft;

import com.syrorio.shr.ejb2.api.AgiEntityRow;
import com.syrorio.shr.ejb2.api.AgiEntityRowInfo;
import com.syrorio.shr.ejb2.sql.AgoEJBSqlHandler;
import com.syrorio.shr.ejb2.sql.AgoRowInfo;
import com.syrorio.shr.ejb2.sql.SqlHandlerBase;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

public class SQLServerEJBSqlHandler extends SqlHandlerBase
{
	public SQLServerEJBSqlHandler()
	{
		super();
		m_identifierQuote = false;
	}

	/**
	 * Called for each value being bound. Handle SQLServer-specific things
	 */
	protected void bindValue(PreparedStatement stmt, int pos, Object value, int sqlType) throws SQLException
	{
		if (AgoEJBSqlHandler.m_debugSQL)
			dp(C_BIND_VARIABLE, pos, value);

		if (value == null)
		{
			stmt.setNull(pos, sqlType);
			return;
		}

		switch (sqlType)
		{
			case Types.DECIMAL:
			case Types.NUMERIC:
				// The value's toString text is parsed, so Integer 42 becomes 42 and Double 1.5
				// becomes 1.5. Text that is not a number makes the BigDecimal constructor throw
				// NumberFormatException.
				stmt.setBigDecimal(pos, new BigDecimal(value.toString()));
				return;

			default:
				super.bindValueNoDebug(stmt, pos, value, sqlType);
				return;
		}
	}

	public String generateBooleanLiteral(boolean bval)
	{
		if (bval)
			return "1";
		else
			return "0";
	}

	public String generateConcatFunction(String arg1, String arg2)
	{
		// For example, arguments a and b yield "(a + b) ".
		return (new StringBuffer("(")).append(arg1).append(" + ").append(arg2).append(") ").toString();
	}

	/**
	 * Store the DataSource and the isolation level
	 */
	public void initialize(DataSource datasource, int info)
	{
		m_datasource = datasource;
		m_level = info;
	}

	protected static final String UNIQUEIDENTIFIER_NAME = "uniqueidentifier";

	/**
	 * A column qualifies only when its SQL type is VARBINARY and its type name equals
	 * uniqueidentifier, ignoring case.
	 */
	private boolean isUniqueIdentifier(AgoRowInfo rowInfo, int pos)
	{
		if (rowInfo.getColumnSQLType(pos) != Types.VARBINARY)
			return false;

		return UNIQUEIDENTIFIER_NAME.equalsIgnoreCase(rowInfo.getColumnTypeName(pos));
	}

	protected static final String S_SELECT_GUID = "select NEWID()";
	protected static final String SELECT_AT_AT_IDENTITY = "SELECT @@identity";

	/**
	 * Runs one NEWID() query per qualifying column on the caller's connection and stores the first
	 * value of the first result row into the row, before any values are bound. The result set and
	 * statement are closed even if the query fails.
	 */
	protected void preInsert(Connection conn, AgiEntityRow row) throws SQLException
	{
		AgoRowInfo info = (AgoRowInfo) row.getRowInfo();
		int size = info.getColumnCount();
		for (int i = 0; i < size; i++)
		{
			if (isUniqueIdentifier(info, i))
			{
				ResultSet rset = null;
				PreparedStatement stmt = null;
				try
				{
					if (AgoEJBSqlHandler.m_debugSQL)
						dp(C_SQL_STATEMENT, S_SELECT_GUID);

					stmt = conn.prepareStatement(S_SELECT_GUID);
					rset = stmt.executeQuery();
					rset.next();

					row.setData(i, rset.getObject(1));
				}
				finally
				{
					if (rset != null)
					{
						rset.close();
						rset = null;
					}

					if (stmt != null)
					{
						stmt.close();
						stmt = null;
					}
				}
			}
		}
	}

	public int executeInsertStmt(String sql, AgiEntityRow row) throws SQLException
	{
		AgiEntityRowInfo rowInfo = row.getRowInfo();
		int size = rowInfo.getColumnCount();
		// If several columns are auto-increment, the last one found wins. A value of -1 means
		// none, and then no identity query is appended and no result sets are read.
		int pos = -1;
		for (int i = 0; i < size; i++)
			if (rowInfo.columnIsAutoIncrement(i))
				pos = i;

		// The connection comes from getConnection and is closed in finally, after the result set
		// and statement, so each insert opens and releases its own connection.
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rset = null;
		try
		{
			conn = getConnection();
			if (sql == null)
				sql = generateInsertStmt(row.getRowInfo());

			// Before we can perform the insert we need to fill any NEWID() columns.

			preInsert(conn, row);

			// Call this to automatically return the key value of the new record.

			if (pos != -1)
				sql = sql + "; select @@identity";

			if (AgoEJBSqlHandler.m_debugSQL)
				dp(C_SQL_STATEMENT, sql);
			stmt = conn.prepareCall(sql);

			bindInsertValues(stmt, row);

			stmt.execute();
			// Read right after execute, this is the row count of the insert, the first result of
			// the batch.
			int status = stmt.getUpdateCount();
			if (AgoEJBSqlHandler.m_debugSQL)
				dp(C_RETURN_STATUS, status);

			if (pos != -1)
			{
				// The loop starts on the insert's own result, whose getResultSet is null and so is
				// skipped. getMoreResults then moves to the identity result set, whose first value
				// overwrites the auto-increment column before the row's modified flags are
				// cleared.
				for (boolean hasMore = true; hasMore; hasMore = stmt.getMoreResults())
				{
					rset = stmt.getResultSet();
					if (rset != null)
					{
						rset.next();
						Object newValue = rset.getObject(1);
						if (AgoEJBSqlHandler.m_debugSQL)
						{
							if (newValue != null)
								dp(C_RETURN_VALUE, newValue.toString());
						}

						row.setData(pos, newValue);
						row.clearModified();
					}
				}
			}
			// The status returned is the insert's update count, not anything read from the
			// identity result.
			return status;
		}
		finally
		{
			if (rset != null)
			{
				rset.close();
				rset = null;
			}

			if (stmt != null)
			{
				stmt.close();
				stmt = null;
			}

			if (conn != null)
			{
				conn.close();
				conn = null;
			}
		}
	}
}
