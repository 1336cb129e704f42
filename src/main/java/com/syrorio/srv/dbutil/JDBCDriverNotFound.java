package com.syrorio.srv.dbutil;

/**
 * Raised when the JDBC driver class that a platform names cannot be loaded.
 */
public class JDBCDriverNotFound extends Exception
{
	public JDBCDriverNotFound(String message)
	{
		super(message);
	}
}
