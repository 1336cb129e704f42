package com.syrorio.srv.fulltextsearch;

import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The rows that a full-text query finds: the key columns of each matching row, read from the
 * table's index through a connection that close() gives back.
 */
public class FullTextSearchResult
{
	private AmbryWebbase          m_webbase;
	private AgConnection          m_conn;
	private PreparedStatement     m_stmt;
	private ResultSet             m_rs;
	private FullTextSearchColumn[] m_keyCols;

	FullTextSearchResult(AmbryWebbase webbase, AgConnection conn, PreparedStatement stmt,
		FullTextSearchColumn[] keyCols) throws SQLException
	{
		m_webbase = webbase;
		m_conn = conn;
		m_stmt = stmt;
		m_keyCols = keyCols;
		m_rs = stmt.executeQuery();
	}

	public FullTextSearchColumn[] getKeyCols() { return m_keyCols; }

	/** The key columns of the current row, one result column a key. */
	public ResultSet getResultSet() { return m_rs; }

	public boolean next() throws SQLException
	{
		return m_rs.next();
	}

	public void close()
	{
		try {
			m_rs.close();
			m_stmt.close();
		} catch (SQLException ignore) {
		}
		m_webbase.releaseDataConn(m_conn);
	}
}
