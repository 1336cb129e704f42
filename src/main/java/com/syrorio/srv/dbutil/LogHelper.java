package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes the request log, AgLog: one row a request or message. Text longer than its column, as
 * the table's metadata gives the width, is cut.
 */
public class LogHelper extends TableHelper
{
	public static boolean insert(AgConnection dbConn, Timestamp time, String msg, MetaData table) throws SQLException
	{
		return insert(dbConn, time, null, 0, null, null, null, null, null, 0, 0, msg, table);
	}

	public static boolean insert(AgConnection dbConn, Timestamp time, String user, int timezone, String host,
		String ipAddr, String request, String url, String version, int httpStatus, int bytes, String msg,
		MetaData table) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgLog (LogTime, UserName, TimeZone, Host, IPAddr, Request, URL, Version, Status, Bytes, Message) "
			+ "VALUES (?,?,?,?,?,?,?,?,?,?,?)");
		try {
			st.setTimestamp(1, time);
			st.setString(2, fit(user, table, "UserName"));
			st.setInt(3, timezone);
			st.setString(4, fit(host, table, "Host"));
			st.setString(5, fit(ipAddr, table, "IPAddr"));
			st.setString(6, fit(request, table, "Request"));
			st.setString(7, fit(url, table, "URL"));
			st.setString(8, fit(version, table, "Version"));
			st.setInt(9, httpStatus);
			st.setInt(10, bytes);
			st.setString(11, fit(msg, table, "Message"));
			return dbConn.checkInsertRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}

	/** value cut to the width of column in table, when the table gives one. */
	static String fit(String value, MetaData table, String column)
	{
		MetaData col = table == null || value == null ? null : table.findChildIgnoreCase("COLUMN", "Name", column);
		int width = col == null ? 0 : com.syrorio.srv.sql.AgSqlDDLGenerator.num(col, "_Width", 0);
		return width > 0 && value.length() > width ? value.substring(0, width) : value;
	}
}
