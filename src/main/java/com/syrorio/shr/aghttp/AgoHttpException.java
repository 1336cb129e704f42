package com.syrorio.shr.aghttp;

/**
 * A reply that breaks the HTTP protocol.
 */
public class AgoHttpException extends Exception
{
	public AgoHttpException(String message)
	{
		super(message);
	}
}
