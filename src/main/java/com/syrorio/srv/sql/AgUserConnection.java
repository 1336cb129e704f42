/*
 * Wraps one driver connection so the server can hand it out as a plain java.sql.Connection and
 * still reach its environment and platform. Every JDBC method forwards unchanged to m_conn.
 * notifyError is the only path in this class that marks the connection failed: it tests the driver
 * connection and, when it is dead, closes it through its connection set if one was given, after
 * which cannotRelease answers true.
 */
package com.syrorio.srv.sql;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.srv.ambry.AgiConnectionSet;
import com.syrorio.srv.dbutil.dbEnv;

import java.sql.*;
import java.util.Map;
import java.util.Properties;

/**
 * The server connection as a java.sql.Connection: every JDBC call goes to the underlying
 * connection. close() closes it; notifyError drops a connection that an error left dead.
 */
public class AgUserConnection extends AgConnection
{
	/**
	 * Null until setConnectionSet is called; notifyError then closes the driver connection
	 * directly instead of going through a set.
	 */
	private AgiConnectionSet m_set;

	public AgUserConnection(Connection conn, dbEnv env, AgiDBPlatform platform)
	{
		super(conn, env, platform);
	}

	/** The set that pools this connection; notifyError hands a dead connection back to it. */
	public void setConnectionSet(AgiConnectionSet set)
	{
		m_set = set;
	}

	/**
	 * Called after a statement failed with x. When the connection no longer answers, it is
	 * marked failed, so no release puts it back in a pool, and closed.
	 */
	public void notifyError(SQLException x)
	{
		boolean valid;
		try {
			// isClosed is tested first, so isValid is not asked of a closed connection; isValid
			// waits up to 5 seconds for an answer, and an SQLException from either call counts as
			// dead.
			valid = !m_conn.isClosed() && m_conn.isValid(5);
		} catch (SQLException e) {
			valid = false;
		}
		// A connection that still answers is left as it is, whatever the error was.
		if (valid)
			return;
		// With a set, the set is asked to close this connection; without one, close() below shuts
		// the driver connection.
		if (m_set != null)
			m_set.closeConnection(this);
		else
			close();
		// Set only after the close, and never cleared in this class, so cannotRelease answers true
		// from here on.
		m_failed = true;
	}

	/**
	 * Closes only the driver connection and swallows its SQLException; it leaves m_failed and the
	 * connection set untouched, so a plain close does not mark the connection failed.
	 */
	public void close()
	{
		try {
			m_conn.close();
		} catch (SQLException ignore) {
		}
	}

	/**
	 * From here each method forwards to m_conn with its arguments unchanged and returns the
	 * driver's own result, so statements and metadata come from the driver connection and its
	 * exceptions pass straight through.
	 */
	public Array createArrayOf(String a0, Object[] a1) throws SQLException { return m_conn.createArrayOf(a0, a1); }
	public Blob createBlob() throws SQLException { return m_conn.createBlob(); }
	public CallableStatement prepareCall(String a0) throws SQLException { return m_conn.prepareCall(a0); }
	public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException { return m_conn.prepareCall(a0, a1, a2); }
	public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException { return m_conn.prepareCall(a0, a1, a2, a3); }
	public Clob createClob() throws SQLException { return m_conn.createClob(); }
	public DatabaseMetaData getMetaData() throws SQLException { return m_conn.getMetaData(); }
	public Map getTypeMap() throws SQLException { return m_conn.getTypeMap(); }
	public NClob createNClob() throws SQLException { return m_conn.createNClob(); }
	public Object unwrap(Class a0) throws SQLException { return m_conn.unwrap(a0); }
	public PreparedStatement prepareStatement(String a0) throws SQLException { return m_conn.prepareStatement(a0); }
	public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException { return m_conn.prepareStatement(a0, a1); }
	public PreparedStatement prepareStatement(String a0, int a1) throws SQLException { return m_conn.prepareStatement(a0, a1); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException { return m_conn.prepareStatement(a0, a1, a2); }
	public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException { return m_conn.prepareStatement(a0, a1, a2, a3); }
	public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException { return m_conn.prepareStatement(a0, a1); }
	public Properties getClientInfo() throws SQLException { return m_conn.getClientInfo(); }
	public SQLWarning getWarnings() throws SQLException { return m_conn.getWarnings(); }
	public SQLXML createSQLXML() throws SQLException { return m_conn.createSQLXML(); }
	public Savepoint setSavepoint() throws SQLException { return m_conn.setSavepoint(); }
	public Savepoint setSavepoint(String a0) throws SQLException { return m_conn.setSavepoint(a0); }
	public Statement createStatement() throws SQLException { return m_conn.createStatement(); }
	public Statement createStatement(int a0, int a1) throws SQLException { return m_conn.createStatement(a0, a1); }
	public Statement createStatement(int a0, int a1, int a2) throws SQLException { return m_conn.createStatement(a0, a1, a2); }
	public String getCatalog() throws SQLException { return m_conn.getCatalog(); }
	public String getClientInfo(String a0) throws SQLException { return m_conn.getClientInfo(a0); }
	public String getSchema() throws SQLException { return m_conn.getSchema(); }
	public String nativeSQL(String a0) throws SQLException { return m_conn.nativeSQL(a0); }
	public Struct createStruct(String a0, Object[] a1) throws SQLException { return m_conn.createStruct(a0, a1); }
	public boolean getAutoCommit() throws SQLException { return m_conn.getAutoCommit(); }
	public boolean isClosed() throws SQLException { return m_conn.isClosed(); }
	public boolean isReadOnly() throws SQLException { return m_conn.isReadOnly(); }
	public boolean isValid(int a0) throws SQLException { return m_conn.isValid(a0); }
	public boolean isWrapperFor(Class a0) throws SQLException { return m_conn.isWrapperFor(a0); }
	public int getHoldability() throws SQLException { return m_conn.getHoldability(); }
	public int getNetworkTimeout() throws SQLException { return m_conn.getNetworkTimeout(); }
	public int getTransactionIsolation() throws SQLException { return m_conn.getTransactionIsolation(); }
	public void abort(java.util.concurrent.Executor a0) throws SQLException { m_conn.abort(a0); }
	public void clearWarnings() throws SQLException { m_conn.clearWarnings(); }
	/**
	 * commit and rollback go straight to the driver and leave auto-commit as it is, unlike
	 * commitTransaction and abortTransaction, which also switch it back on.
	 */
	public void commit() throws SQLException { m_conn.commit(); }
	public void releaseSavepoint(Savepoint a0) throws SQLException { m_conn.releaseSavepoint(a0); }
	public void rollback() throws SQLException { m_conn.rollback(); }
	public void rollback(Savepoint a0) throws SQLException { m_conn.rollback(a0); }
	/**
	 * abortTransaction rolls back only while auto-commit is off, so turning it off here makes a
	 * later abortTransaction roll back.
	 */
	public void setAutoCommit(boolean a0) throws SQLException { m_conn.setAutoCommit(a0); }
	public void setCatalog(String a0) throws SQLException { m_conn.setCatalog(a0); }
	public void setClientInfo(Properties a0) throws SQLClientInfoException { m_conn.setClientInfo(a0); }
	public void setClientInfo(String a0, String a1) throws SQLClientInfoException { m_conn.setClientInfo(a0, a1); }
	public void setHoldability(int a0) throws SQLException { m_conn.setHoldability(a0); }
	public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException { m_conn.setNetworkTimeout(a0, a1); }
	/**
	 * Replaces the read-only setting that AgConnectionFactory.create chose.
	 */
	public void setReadOnly(boolean a0) throws SQLException { m_conn.setReadOnly(a0); }
	public void setSchema(String a0) throws SQLException { m_conn.setSchema(a0); }
	public void setTransactionIsolation(int a0) throws SQLException { m_conn.setTransactionIsolation(a0); }
	public void setTypeMap(Map a0) throws SQLException { m_conn.setTypeMap(a0); }
}
