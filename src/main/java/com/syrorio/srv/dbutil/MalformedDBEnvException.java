package com.syrorio.srv.dbutil;

/**
 * Raised when a database environment lacks a part it needs: its name or its JDBC URL.
 */
public class MalformedDBEnvException extends Exception
{
	public MalformedDBEnvException(String message)
	{
		super(message);
	}
}
