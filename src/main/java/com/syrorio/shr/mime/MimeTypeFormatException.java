package com.syrorio.shr.mime;

/**
 * A content type that is not of the form type/subtype[; parameters].
 */
public class MimeTypeFormatException extends Exception
{
	public MimeTypeFormatException(String message)
	{
		super(message);
	}
}
