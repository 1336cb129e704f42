package com.syrorio.srv.fulltextsearch;

/**
 * A full-text index that cannot be built, changed or searched.
 */
public class FullTextSearchException extends Exception
{
	public FullTextSearchException(String message)
	{
		super(message);
	}

	public FullTextSearchException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
