package com.syrorio.db.api;

/**
 * Raised when a logical data source key names no platform of the platform list, or when the
 * platform lacks the part that is asked for.
 */
public class DBNotSupportedException extends Exception
{
	public DBNotSupportedException(String message)
	{
		super(message);
	}
}
