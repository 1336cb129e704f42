/*
 * Adds one AgTraceLog row for each call, stamped with the current time; the message first goes
 * through LogHelper.fit with the table's metadata and the column name "Message", and
 * checkInsertRowCount judges the inserted row count.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.MetaData;
import com.syrorio.srv.sql.AgConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Writes the trace log, AgTraceLog: the time of writing and the message.
 */
public class TraceLogHelper extends TableHelper
{
	public static boolean insert(AgConnection dbConn, String msg, MetaData table) throws SQLException
	{
		PreparedStatement st = dbConn.getConnection().prepareStatement(
			"INSERT INTO AgTraceLog (LogTime, Message) VALUES (?,?)");
		try {
			st.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			st.setString(2, LogHelper.fit(msg, table, "Message"));
			return dbConn.checkInsertRowCount(st.executeUpdate());
		} finally {
			st.close();
		}
	}
}
