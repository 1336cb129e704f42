/*
 * Maps AgInfo objects to and from AgInfo rows. insert binds all COLUMNS in their listed order, and
 * select reads them back by the same positions, so COLUMNS and both index lists must change
 * together. Schemas pass through toBytes and fromBytes as binary metadata. The update methods
 * stamp DateModified with the current time, except updateDefaultObjectSID. Row counts go through
 * checkInsertRowCount or checkUpdateRowCount, except in deleteInfoEntry.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.UUID;
import com.syrorio.srv.sql.AgConnection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;

/**
 * Reads and writes the AgInfo catalog table: one row a database, with its schema as binary
 * metadata.
 */
public class InfoHelper
{
	/**
	 * The position of each name here is the parameter index in insert and the ResultSet index in
	 * select. For example, DBSchema is 16th and Passwd is 18th.
	 */
	static final String COLUMNS = "Name, UUID, Description, DataDB, JdbcURL, JdbcURLAttributes, LdsKey, "
		+ "DBDriver, DateCreated, DateModified, SupervisorID, MinConnections, MaxConnections, "
		+ "SchemaVersion, DefaultObject, DBSchema, DBUser, Passwd";

	public static boolean insert(AgConnection dbConn, AgInfo info) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgInfo (" + COLUMNS + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		try {
			st.setString(1, info.m_name);
			// The UUID is stored as its string form; select rebuilds it with
			// UUID.generateUUIDFromString, and null stays null both ways.
			st.setString(2, info.m_uuid == null ? null : info.m_uuid.toString());
			st.setString(3, info.m_desc);
			st.setString(4, info.m_dataDB);
			st.setString(5, info.m_jdbcURL);
			st.setString(6, info.m_urlAttributes);
			st.setString(7, info.m_ldsKey);
			st.setString(8, info.m_dbDriver);
			st.setTimestamp(9, info.m_created);
			st.setTimestamp(10, info.m_modified);
			st.setInt(11, info.m_supervisorID);
			st.setInt(12, info.m_minConn);
			st.setInt(13, info.m_maxConn);
			st.setString(14, info.m_version);
			st.setInt(15, info.m_defaultObject);
			st.setBytes(16, toBytes(info.m_schema));
			st.setString(17, info.m_user);
			st.setString(18, info.m_passwd);
			return dbConn.checkInsertRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/** Rewrites the row of info.getName() from info. */
	public static boolean updateInfo(AgConnection dbConn, AgInfo info) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgInfo SET Description=?, DataDB=?, JdbcURL=?, JdbcURLAttributes=?, LdsKey=?, DBDriver=?, "
			+ "DateModified=?, MinConnections=?, MaxConnections=?, SchemaVersion=?, DefaultObject=?, DBSchema=?, "
			+ "DBUser=?, Passwd=? WHERE Name=?");
		try {
			st.setString(1, info.m_desc);
			st.setString(2, info.m_dataDB);
			st.setString(3, info.m_jdbcURL);
			st.setString(4, info.m_urlAttributes);
			st.setString(5, info.m_ldsKey);
			st.setString(6, info.m_dbDriver);
			st.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			st.setInt(8, info.m_minConn);
			st.setInt(9, info.m_maxConn);
			st.setString(10, info.m_version);
			st.setInt(11, info.m_defaultObject);
			st.setBytes(12, toBytes(info.m_schema));
			st.setString(13, info.m_user);
			st.setString(14, info.m_passwd);
			st.setString(15, info.m_name);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/** Rewrites how database dbname is reached. */
	public static boolean updateInfo(AgConnection dbConn, String dbname, String jdbcURL, String urlAttributes,
		String ldsKey, String dbDriver, String user, String passwd) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgInfo SET JdbcURL=?, JdbcURLAttributes=?, LdsKey=?, DBDriver=?, DBUser=?, Passwd=?, DateModified=? WHERE Name=?");
		try {
			st.setString(1, jdbcURL);
			st.setString(2, urlAttributes);
			st.setString(3, ldsKey);
			st.setString(4, dbDriver);
			st.setString(5, user);
			st.setString(6, passwd);
			st.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
			st.setString(8, dbname);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/**
	 * Writes only the schema bytes and DateModified. A null schema stores SQL NULL, which lookup
	 * reads back as a null schema.
	 */
	public static boolean updateSchema(AgConnection dbConn, String dbname, MetaData schema) throws SQLException, IOException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgInfo SET DBSchema=?, DateModified=? WHERE Name=?");
		try {
			st.setBytes(1, toBytes(schema));
			st.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			st.setString(3, dbname);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/**
	 * A null rootSID throws NullPointerException at intValue. DateModified is left unchanged here.
	 */
	public static boolean updateDefaultObjectSID(AgConnection dbConn, Integer rootSID, String dbname) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"UPDATE AgInfo SET DefaultObject=? WHERE Name=?");
		try {
			st.setInt(1, rootSID.intValue());
			st.setString(2, dbname);
			return dbConn.checkUpdateRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/**
	 * Returns false when no row had this name, instead of going through a row-count check.
	 */
	public static boolean deleteInfoEntry(AgConnection dbConn, String dbname) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement("DELETE FROM AgInfo WHERE Name=?");
		try {
			st.setString(1, dbname);
			return st.executeUpdate() > 0;
		} finally {
			st.close();
		}
	}

	/** The entry of dbname, or null. */
	public static AgInfo lookup(AgConnection dbConn, String dbname) throws SQLException, IOException
	{
		return select(dbConn, "Name", dbname);
	}

	/** The system database entry whose data database is dbname, or null. */
	public static AgInfo lookupAgSysInfo(AgConnection dbConn, String dbname) throws SQLException, IOException
	{
		return select(dbConn, "DataDB", dbname);
	}

	public static MetaData getSchema(AgConnection dbConn, String dbname) throws SQLException, IOException
	{
		AgInfo info = lookup(dbConn, dbname);
		return info == null ? null : info.getDBSchema();
	}

	/** Every database name with its data database, or "**" when it has none. */
	public static Hashtable getNames(AgConnection dbConn) throws SQLException
	{
		Hashtable names = new Hashtable();
		PreparedStatement st = dbConn.getConnection().prepareStatement("SELECT Name, DataDB FROM AgInfo");
		try {
			ResultSet rs = st.executeQuery();
			while (rs.next()) {
				String dataDB = rs.getString(2);
				names.put(rs.getString(1), dataDB == null ? "**" : dataDB);
			}
			rs.close();
		} finally {
			st.close();
		}
		return names;
	}

	/**
	 * column is joined into the SQL text; the callers here pass only "Name" or "DataDB". A null
	 * value returns null without a query, and only the first matching row is read.
	 */
	private static AgInfo select(AgConnection dbConn, String column, String value) throws SQLException, IOException
	{
		if (value == null)
			return null;
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"SELECT " + COLUMNS + " FROM AgInfo WHERE " + column + "=?");
		try {
			st.setString(1, value);
			ResultSet rs = st.executeQuery();
			try {
				if (!rs.next())
					return null;
				String uuid = rs.getString(2);
				return new AgInfo(rs.getString(1), uuid == null ? null : UUID.generateUUIDFromString(uuid),
					rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7),
					rs.getString(8), rs.getTimestamp(9), rs.getTimestamp(10), rs.getInt(11), rs.getInt(12),
					rs.getInt(13), rs.getString(14), rs.getInt(15), fromBytes(rs.getBytes(16)),
					rs.getString(17), rs.getString(18));
			} finally {
				rs.close();
			}
		} finally {
			st.close();
		}
	}

	static byte[] toBytes(MetaData meta) throws IOException
	{
		// A null schema gives null bytes, so the column is set to SQL NULL.
		return meta == null ? null : MetaDataStreamer.toByteBuffer(meta, null, 0).toByteArray();
	}

	static MetaData fromBytes(byte[] bytes)
	{
		// Null or empty bytes give a null schema rather than a parse of nothing.
		if (bytes == null || bytes.length == 0)
			return null;
		InputStream in = new ByteArrayInputStream(bytes);
		return MetaDataParser.fromStreamNE(in);
	}
}
