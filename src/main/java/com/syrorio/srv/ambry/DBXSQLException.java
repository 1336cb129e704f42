package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoSystemDatabaseException;

import java.sql.SQLException;

//=== DBXSQLException ==================================================
public class DBXSQLException extends DBXUpdateFailed
{
	SQLException m_sqlException;

	/** Create a exception for a Row Command that failed
	 */
	 public DBXSQLException(char command, String userKey, int columnID, 
                            SQLException sqlX)
	{
		// Error code and message come from sqlX, which must not be null.
		super(command, userKey, sqlX.getErrorCode(), columnID, 
              sqlX.getMessage());

		m_sqlException = sqlX;
	}

	/** Create a exception for a Row Command that failed
	 */
	public DBXSQLException(char command, 
						String userKey, 
						SQLException sqlX)
	{
		// Column id -1 when no column applies.
		this(command, userKey, -1, sqlX);
	}

	@Override
	public void copyTo(AgoSystemDatabaseException translatedX)
	{
		super.copyTo(translatedX);
		// Adds the SQL error code after the base copy of field name, row key and command.
		translatedX.setErrorCode(m_sqlException.getErrorCode());
	}

	/** Get salient database error info */
	public final int getErrorCode() { 
		// Reads the stored exception, giving the same code that was passed to the superclass.
		return (m_sqlException.getErrorCode()); 
	}
	/* Get corresponding SQL exception */
	public final SQLException getSQLException() { 
		return (m_sqlException); 
	}
    
	/* Get corresponding SQL error message */
	public final String getSQLMessage() {
		return (m_sqlException.getMessage()); 
	}
}
