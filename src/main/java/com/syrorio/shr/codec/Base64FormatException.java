package com.syrorio.shr.codec;

/**
 * Thrown when text to be decoded is not valid Base64.
 */
public class Base64FormatException extends Exception
{
	public Base64FormatException(String msg)
	{
		super(msg);
	}
}
