/*
 * Moves one resource's content between a stream and its AgContents row, keyed by SID. The init
 * factories and getContents create instances. insertContents and updateContents drain the stream
 * through readAll, so writing again needs a new stream from setInputStream. The static methods
 * check for a row or delete it without needing an instance.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The content of a resource, kept in the AgContents table under the resource's SID.
 */
public class ContentHelper extends TableHelper
{
	private int         m_sid;
	/**
	 * The value written to ContentSize and the most bytes read from m_in; readAll stops at this
	 * count or at the end of the stream, whichever comes first.
	 */
	private int         m_size;
	private InputStream m_in;

	private ContentHelper(int sid, int size, InputStream in)
	{
		m_sid = sid;
		m_size = size;
		m_in = in;
	}

	/** Content of size bytes to read from data. */
	public static ContentHelper init(AgConnection dbConn, int sid, int size, InputStream data)
	{
		return new ContentHelper(sid, size, data);
	}

	/** Content to read from data to its end. */
	public static ContentHelper init(AgConnection dbConn, int sid, InputStream data) throws IOException
	{
		// The whole stream is read now so that its length can serve as the size. For example, a
		// 10000-byte stream gives size 10000 and a fresh stream over those bytes.
		byte[] bytes = readAll(data, -1);
		return new ContentHelper(sid, bytes.length, new ByteArrayInputStream(bytes));
	}

	public InputStream getInputStream() { return m_in; }
	public void setInputStream(InputStream in) { m_in = in; }

	public boolean insertContents(AgConnection dbConn) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgContents (SID, ContentSize, Contents) VALUES (?,?,?)");
		try {
			st.setInt(1, m_sid);
			st.setInt(2, m_size);
			// With a null stream readAll returns null, so Contents is written as SQL NULL.
			st.setBytes(3, readAll(m_in, m_size));
			return dbConn.checkInsertRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	public boolean updateContents(AgConnection dbConn) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgContents SET ContentSize=?, Contents=? WHERE SID=?");
		try {
			st.setInt(1, m_size);
			byte[] bytes = readAll(m_in, m_size);
			st.setBytes(2, bytes);
			st.setInt(3, m_sid);
			// No row matched this SID, but the stream has already been drained into bytes.
			// Rewrapping those bytes lets insertContents read the same content again.
			if (st.executeUpdate() > 0)
				return true;
			if (bytes != null)
				m_in = new ByteArrayInputStream(bytes);
		} finally {
			st.close();
		}
		// Reached only when the UPDATE changed no row, so updating a missing row inserts it
		// instead.
		return insertContents(dbConn);
	}

	/** The content of sid, or null when it has none. */
	public static ContentHelper getContents(AgConnection dbConn, int sid) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"SELECT ContentSize, Contents FROM AgContents WHERE SID=?");
		try {
			st.setInt(1, sid);
			ResultSet rs = st.executeQuery();
			try {
				if (!rs.next())
					return null;
				byte[] bytes = rs.getBytes(2);
				// A NULL Contents column becomes an empty stream, never a null one; the size still
				// comes from ContentSize.
				if (bytes == null)
					bytes = new byte[0];
				return new ContentHelper(sid, rs.getInt(1), new ByteArrayInputStream(bytes));
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	public static boolean checkContentExist(AgConnection dbConn, int sid) throws SQLException
	{
		return ResourceHelper.exists(dbConn, "SELECT SID FROM AgContents WHERE SID=?", sid);
	}

	public static boolean deleteContents(AgConnection dbConn, int sid) throws SQLException
	{
		return ResourceHelper.update(dbConn, "DELETE FROM AgContents WHERE SID=?", sid) > 0;
	}

	/** size bytes of in, or all of it when size is negative. */
	static byte[] readAll(InputStream in, int size) throws IOException
	{
		if (in == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((size < 0 || out.size() < size)
			&& (n = in.read(buf, 0, size < 0 ? buf.length : Math.min(buf.length, size - out.size()))) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
