package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoDataConcurrencyException;
import com.syrorio.rt.util.AgoInvalidDataException;
import com.syrorio.rt.util.AgoMissingDataException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSystemDatabaseException;

//=== DBXUpdateFailed ==============================================
public class DBXUpdateFailed extends DBXception
{
	/**
	 * Command is a single char code for the row operation.
	 */
	char   m_command;  // ADD, DELETE, UPDATE
	String m_userKey;  // if available
	int    m_errorCode; // database error code
	int    m_columnID; // column id

	/** Create a exception for a Row Command that failed
	 */
	public DBXUpdateFailed(char command, 
						String userKey, 
						int errorCode, 
						int columnID, 
						AgoRsrcMgr rsrcMgr, 
						int msgID, 
						String arg1, String arg2)
	{
		// A null parent records no cause; the message comes from the resource id.
		super((Throwable)null, rsrcMgr, msgID, arg1, arg2);

		m_command   = command;
		m_userKey   = userKey;
		m_errorCode = errorCode;
		m_columnID  = columnID;
	}

	/** Create a exception for a Row Command that failed
	 */
	public DBXUpdateFailed(char command, 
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

	/** Create a exception for a Row Command that failed
	 */
	public DBXUpdateFailed(char command, 
						String userKey, 
						String reason)
	{
		// Defaults are error code 0 and column id -1.
		this(command, userKey, 0, -1, reason);
	}

	/** Create an exception for a Row Command that failed,
	 * capturing the parent exception.
	 * @param command ADD, DELETE, UPDATE, SELECT
	 * @param userKey key of row
	 * @param errorCode database error code
	 */
	 public DBXUpdateFailed(Throwable parent, 
							char command, 
							String userKey, 
							int errorCode, 
							int columnID, 
							AgoRsrcMgr rsrcMgr, 
							int msgID, 
							String arg1, 
							String arg2)
	{
		super(parent, rsrcMgr, msgID, arg1, arg2);

		m_command   = command;
		m_userKey   = userKey;
		m_errorCode = errorCode;
		m_columnID  = columnID;
	}


	/**
	 * Concurrency errors carry row key and command but no field name.
	 */
	public void copyTo(AgoDataConcurrencyException translatedX)
	{
		super.copyTo(translatedX);
		translatedX.setRowKey(m_userKey);
		translatedX.setCommandCode(m_command);
	}

	public void copyTo(AgoInvalidDataException translatedX)
	{
		super.copyTo(translatedX);
		// The column id becomes the field name as decimal text, e.g. 3 gives "3", and -1 gives
		// "-1" when no column applies.
		translatedX.setFieldName(Integer.toString(m_columnID));
		translatedX.setRowKey(m_userKey);
		translatedX.setCommandCode(m_command);

	}

	public void copyTo(AgoMissingDataException translatedX)
	{
		super.copyTo(translatedX);
		translatedX.setFieldName(Integer.toString(m_columnID));
		translatedX.setRowKey(m_userKey);
		translatedX.setCommandCode(m_command);
	}

	/**
	 * Which copyTo runs depends on the static type of the argument; DBXSQLException overrides only
	 * this one.
	 */
	public void copyTo(AgoSystemDatabaseException translatedX)
	{
		super.copyTo(translatedX);
		translatedX.setFieldName(Integer.toString(m_columnID));
		translatedX.setRowKey(m_userKey);
		translatedX.setCommandCode(m_command);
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
