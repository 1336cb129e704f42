/*
 * Stores each serialized bean as bytes in AgSessBeans under its ObjKey, stamping DateModified with
 * the current time on every insert and update. insertObject and updateObject only prepare their
 * statement and hand it to write, which binds Value, DateModified and ObjKey as parameters 1 to 3
 * and closes it. deleteOldObjects relies on that stamp to remove beans not written since a given
 * time.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Passivated stateful session beans, kept in the AgSessBeans table of the webmaster by their key
 * with the time they were stored.
 */
public class SessBeanHelper extends TableHelper
{
	/**
	 * The bytes exactly as read from the Value column.
	 */
	private byte[] m_value;

	private SessBeanHelper(byte[] value)
	{
		m_value = value;
	}

	/** The serialized bean. */
	public InputStream getValue()
	{
		// Each call returns a new stream over the same array, so the bean can be read more than
		// once.
		return new ByteArrayInputStream(m_value);
	}

	/** The stored bean of key, or null. */
	public static SessBeanHelper getSessBeanHelper(AgConnection dbConn, String key) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement("SELECT Value FROM AgSessBeans WHERE ObjKey=?");
		try {
			st.setString(1, key);
			ResultSet rs = st.executeQuery();
			try {
				// Only the first row for the key is used; no row gives null.
				return rs.next() ? new SessBeanHelper(rs.getBytes(1)) : null;
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	public static boolean insertObject(AgConnection dbConn, String key, InputStream value) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgSessBeans (Value, DateModified, ObjKey) VALUES (?,?,?)");
		// The INSERT lists its columns in the order of the UPDATE's placeholders, which lets write
		// bind both statements the same way.
		return write(dbConn, st, key, value);
	}

	public static boolean updateObject(AgConnection dbConn, String key, InputStream value) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgSessBeans SET Value=?, DateModified=? WHERE ObjKey=?");
		return write(dbConn, st, key, value);
	}

	private static boolean write(AgConnection dbConn, PreparedStatement st, String key, InputStream value)
		throws SQLException, IOException
	{
		try {
			st.setBytes(1, ContentHelper.readAll(value, -1));
			st.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			st.setString(3, key);
			// True only when exactly one row changed; updating a missing key returns false.
			return st.executeUpdate() == 1;
		} finally {
			st.close();
		}
	}

	public static boolean deleteObject(AgConnection dbConn, String key) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement("DELETE FROM AgSessBeans WHERE ObjKey=?");
		try {
			st.setString(1, key);
			// True when at least one row had the key.
			return st.executeUpdate() > 0;
		} finally {
			st.close();
		}
	}

	/** Deletes the beans stored before time. */
	public static int deleteOldObjects(AgConnection dbConn, Timestamp time) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement("DELETE FROM AgSessBeans WHERE DateModified < ?");
		try {
			st.setTimestamp(1, time);
			// Returns how many beans were removed.
			return st.executeUpdate();
		} finally {
			st.close();
		}
	}
}
