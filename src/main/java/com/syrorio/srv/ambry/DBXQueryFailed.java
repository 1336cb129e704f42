/*
 * Records the command letter, row key, database error code and column id of a failed query,
 * alongside the message handled by DBXception. The fields are set only in the constructors and
 * read through the getters.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

//=== DBXQueryFailed ============================================================
public class DBXQueryFailed extends DBXception
{
	char   m_command;  // ADD, DELETE, UPDATE, SELECT
	String m_userKey;  // if available
	int    m_errorCode; // database error code
	int    m_columnID; // column id

	/** Create an exception.
	 * @param command ADD, DELETE, UPDATE, SELECT
	 * @param userKey key of row
	 * @param errorCode database error code
	 */
	public DBXQueryFailed(char   command, 
						String userKey, 
						int errorCode, 
						int columnID, 
						String reason)
	{
		super(reason);
		m_command   = command;
		m_userKey   = userKey;
		m_errorCode = errorCode;
		m_columnID  = columnID;
	}
    
	public DBXQueryFailed(String reason)
	{
		// A reason-only failure defaults to command 'S', user key "0", error code 0 and column id
		// -1.
		this('S', "0", 0, -1, reason);
	}

	public DBXQueryFailed(Throwable parent, 
						char   command, 
						String userKey, 
						int errorCode, 
						int columnID, 
						AgoRsrcMgr rsrcMgr, 
						int    msgID, 
						String arg1, 
						String arg2)
	{
		super(parent, rsrcMgr, msgID, arg1, arg2);
		m_command   = command;
		m_userKey   = userKey;
		m_errorCode = errorCode;
		m_columnID  = columnID;
	}

	public DBXQueryFailed(Throwable parent, 
						char   command, 
						String userKey, 
						int errorCode, 
						int columnID, 
						String reason)
	{
		super(parent, reason);
		m_command   = command;
		m_userKey   = userKey;
		m_errorCode = errorCode;
		m_columnID  = columnID;
	}

	public int getColumnID() {
		return (m_columnID);
	}

	public char getCommand() {
		return (m_command);
	}

	public int getErrorCode() {
		return (m_errorCode);
	}
	public String getUserKey() {
		return (m_userKey);
	}

}
