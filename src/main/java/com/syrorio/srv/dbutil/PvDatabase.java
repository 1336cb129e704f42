package com.syrorio.srv.dbutil;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.sql.AgSqlQGenerator;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Creates and drops tables and indexes from schema metadata through the platform's DDL generator,
 * and writes the insert and update statements of the webbase's modify statements.
 */
public class PvDatabase
{
	private PvDatabase() {}

	public static AgiSqlQGenerator getQueryGenerator(AgConnection dbConn)
	{
		AgiDBPlatform platform = dbConn.getDBMSPlatform();
		return platform == null ? new AgSqlQGenerator() : platform.getQGenerator();
	}

	public static Object queryDatabase(AgConnection dbConn, int what, Object arg)
	{
		return getQueryGenerator(dbConn).queryDatabase(what, arg);
	}

	private static AgiSqlDDLGenerator ddl(AgConnection dbConn)
		throws DBNotSupportedException, InstantiationException, IllegalAccessException
	{
		AgiDBPlatform platform = dbConn.getDBMSPlatform();
		if (platform == null)
			throw new DBNotSupportedException("The connection has no database platform");
		return platform.getDDLGenerator();
	}

	/** Creates the table that tableSchema describes; returns its name. */
	public static String createTable(AgConnection dbConn, MetaData tableSchema) throws SQLException,
		DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException
	{
		if (tableSchema.getNameProperty() == null)
			throw new MalformedMetaDataException("A table without a name");
		String[] stmts = ddl(dbConn).generateCreateTable(tableSchema);
		for (int i = 0; i < stmts.length; i++)
			dbConn.executeUpdate(stmts[i]);
		return tableSchema.getNameProperty();
	}

	public static void createIndex(AgConnection dbConn, MetaData index) throws SQLException,
		DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException
	{
		dbConn.executeUpdate(ddl(dbConn).generateCreateIndex(index));
	}

	/**
	 * Creates the TABLE children of schema, then its INDEX children; returns the names of the
	 * tables created. On a failure the tables created so far are dropped and the error thrown.
	 */
	public static Vector createTables(AgConnection dbConn, MetaData schema) throws SQLException,
		DBNotSupportedException, InstantiationException, IllegalAccessException, MalformedMetaDataException
	{
		Vector created = new Vector();
		boolean done = false;
		try {
			for (MetaData m = schema.getFirstChild(); m != null; m = m.getNextMetaData())
				if ("TABLE".equalsIgnoreCase(m.getType()))
					created.addElement(createTable(dbConn, m));
			for (MetaData m = schema.getFirstChild(); m != null; m = m.getNextMetaData())
				if ("INDEX".equalsIgnoreCase(m.getType()))
					createIndex(dbConn, m);
			done = true;
			return created;
		} finally {
			if (!done)
				dropTables(dbConn, created, schema);
		}
	}

	public static void dropTable(AgConnection dbConn, String tableName, MetaData schema) throws SQLException
	{
		try {
			dbConn.executeUpdate(ddl(dbConn).generateDropTable(tableName));
		} catch (SQLException x) {
			throw x;
		} catch (Exception x) {
			throw new SQLException("Cannot drop " + tableName + ": " + x);
		}
	}

	/** Drops the tables named, last created first; a table that cannot be dropped is skipped. */
	public static void dropTables(AgConnection dbConn, Vector tables, MetaData schema) throws SQLException
	{
		for (int i = tables.size() - 1; i >= 0; i--) {
			try {
				dropTable(dbConn, (String) tables.elementAt(i), schema);
			} catch (SQLException x) {
				AgConnection.SQLXPrint("dropTables", x);
			}
		}
	}

	private static String tableName(MetaData tableSchema)
	{
		String db = tableSchema.getStringValue("_DbName", null);
		return AgSqlQGenerator.quote(db != null ? db : tableSchema.getNameProperty());
	}

	/** INSERT INTO table (names) VALUES (values). */
	public static String generateInsert(AgConnection dbConn, String[] colNames, String[] colValues, MetaData tableSchema)
	{
		StringBuffer sb = new StringBuffer("INSERT INTO ").append(tableName(tableSchema)).append(" (");
		for (int i = 0; i < colNames.length; i++)
			sb.append(i == 0 ? "" : ", ").append(colNames[i]);
		sb.append(") VALUES (");
		for (int i = 0; i < colValues.length; i++)
			sb.append(i == 0 ? "" : ", ").append(colValues[i]);
		return sb.append(')').toString();
	}

	/** UPDATE table SET name value, ... WHERE whereClause; each value holds its operator, as in "=?". */
	public static String generateUpdate(AgConnection dbConn, String[] colNames, String[] colValues, MetaData tableSchema,
		String whereClause)
	{
		StringBuffer sb = new StringBuffer("UPDATE ").append(tableName(tableSchema)).append(" SET ");
		for (int i = 0; i < colNames.length; i++)
			sb.append(i == 0 ? "" : ", ").append(colNames[i]).append(colValues[i]);
		if (whereClause != null && whereClause.length() > 0)
			sb.append(" WHERE ").append(whereClause);
		return sb.toString();
	}

	/** The query that reads the value the last insert gave the table's auto-increment column. */
	public static String generateSelectAutoIncr(AgConnection dbConn, MetaData tableSchema, Object reserved)
		throws DBNotSupportedException
	{
		AgiDBPlatform platform = dbConn.getDBMSPlatform();
		String sql = platform == null ? null : platform.getMeta().getStringValue("AutoIncrSelect", null);
		if (sql == null)
			throw new DBNotSupportedException("The platform has no AutoIncrSelect");
		return sql;
	}

	/** The metadata stored in column dataColumn of the row whose keyColumn is key, or null. */
	public static MetaData getAsMetaData(AgConnection dbConn, String table, String dataColumn, String keyColumn, String key)
		throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"SELECT " + dataColumn + " FROM " + table + " WHERE " + keyColumn + "=?");
		try {
			st.setString(1, key);
			ResultSet rs = st.executeQuery();
			try {
				return rs.next() ? InfoHelper.fromBytes(rs.getBytes(1)) : null;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}
}
