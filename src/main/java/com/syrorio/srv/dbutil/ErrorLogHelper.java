/*
 * Writes one AgErrorLog row. The user, host and message are each cut to their column through
 * LogHelper.fit, using the table's metadata, and the connection checks the inserted row count.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes the error log, AgErrorLog: time, the session's user and host, and the message.
 */
public class ErrorLogHelper extends TableHelper
{
	public static boolean insert(AgConnection dbConn, Timestamp time, String user, String host, String msg, MetaData table)
		throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgErrorLog (LogTime, UserName, Host, Message) VALUES (?,?,?,?)");
		try {
			st.setTimestamp(1, time);
			st.setString(2, LogHelper.fit(user, table, "UserName"));
			st.setString(3, LogHelper.fit(host, table, "Host"));
			st.setString(4, LogHelper.fit(msg, table, "Message"));
			return dbConn.checkInsertRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}
}
