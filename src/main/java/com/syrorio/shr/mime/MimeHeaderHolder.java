package com.syrorio.shr.mime;

/**
 * Receives the header fields that a MimeParser reads.
 */
public interface MimeHeaderHolder
{
	public void addHeader(String name, String value);
}
