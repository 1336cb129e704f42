package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Map;

/**
 * A server connection: the JDBC connection of one database with its environment and platform.
 * Connections come from AgConnectionFactory and live in a connection set. Callers hand it on as a
 * java.sql.Connection and cast it back (the session beans' passivation).
 */
public abstract class AgConnection implements Connection
{
	protected Connection   m_conn;
	protected dbEnv        m_env;
	protected AgiDBPlatform m_platform;
	/** Set once the connection failed; it is then closed and never goes back to a pool. */
	protected boolean      m_failed;

	protected AgConnection(Connection conn, dbEnv env, AgiDBPlatform platform)
	{
		m_conn = conn;
		m_env = env;
		m_platform = platform;
	}

	public final Connection getConnection()
	{
		return m_conn;
	}

	public final dbEnv getDBEnv()
	{
		return m_env;
	}

	public final AgiDBPlatform getDBMSPlatform()
	{
		return m_platform;
	}

	public boolean cannotRelease()
	{
		return m_failed;
	}

	public void startTransaction() throws SQLException
	{
		m_conn.setAutoCommit(false);
	}

	/** Commits; on a failure the transaction stays open for abortTransaction. */
	public void commitTransaction() throws SQLException
	{
		m_conn.commit();
		m_conn.setAutoCommit(true);
	}

	/** Rolls back; a failure is printed, as the caller is already handling one. */
	public void abortTransaction()
	{
		try {
			if (!m_conn.getAutoCommit()) {
				m_conn.rollback();
				m_conn.setAutoCommit(true);
			}
		} catch (SQLException x) {
			SQLXPrint("abortTransaction", x);
		}
	}

	public int executeUpdate(String sql) throws SQLException
	{
		Statement st = m_conn.createStatement();
		try {
			return st.executeUpdate(sql);
		} finally {
			st.close();
		}
	}

	/** True when the platform's catalog helpers are the Sybase ones. */
	public boolean useSybHelpers()
	{
		MetaData meta = m_platform == null ? null : m_platform.getMeta();
		return meta != null && meta.getIntValue("SybHelpers", 0) != 0;
	}

	/** Whether the database stores unquoted names in upper case; false when it cannot tell. */
	public boolean isIdUpperCase()
	{
		try {
			return m_conn.getMetaData().storesUpperCaseIdentifiers();
		} catch (SQLException x) {
			return false;
		}
	}

	public boolean isIdLowerCase()
	{
		try {
			return m_conn.getMetaData().storesLowerCaseIdentifiers();
		} catch (SQLException x) {
			return false;
		}
	}

	public boolean checkInsertRowCount(int rows)
	{
		return rows == 1;
	}

	public boolean checkUpdateRowCount(int rows)
	{
		return rows > 0;
	}

	public boolean checkDeleteRowCount(int rows)
	{
		return rows > 0;
	}

	/**
	 * Writes the changed CLOB and BLOB columns of the rows that whereClause (with its values)
	 * selects in table, after the row itself was updated.
	 */
	public void dbPostUpdateBlobClob(String table, String whereClause, Object[] whereValues,
		Map clobs, Map blobs, Object reserved) throws SQLException
	{
		postUpdate(table, whereClause, whereValues, clobs);
		postUpdate(table, whereClause, whereValues, blobs);
	}

	private void postUpdate(String table, String whereClause, Object[] whereValues, Map values)
		throws SQLException
	{
		if (values == null)
			return;
		for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			String sql = "UPDATE " + table + " SET " + e.getKey() + "=?"
				+ (whereClause == null || whereClause.length() == 0 ? "" : " WHERE " + whereClause);
			PreparedStatement st = m_conn.prepareStatement(sql);
			try {
				st.setObject(1, e.getValue());
				for (int i = 0; whereValues != null && i < whereValues.length; i++)
					st.setObject(i + 2, whereValues[i]);
				st.executeUpdate();
			} finally {
				st.close();
			}
		}
	}

	/** Prints an SQL exception and the chain behind it, tagged with where it was caught. */
	public static void SQLXPrint(String where, SQLException x)
	{
		for (SQLException e = x; e != null; e = e.getNextException())
			System.out.println(where + ": SQLState " + e.getSQLState() + " (" + e.getErrorCode() + "): " + e.getMessage());
	}

	public String toString()
	{
		return "AgConnection[" + (m_env == null ? "" : m_env.getDBName()) + "]";
	}
}
