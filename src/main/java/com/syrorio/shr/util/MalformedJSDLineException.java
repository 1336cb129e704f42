package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;

/**
 * Thrown for a line of a jar source descriptor (.jsd) file that is not "file resource".
 */
public class MalformedJSDLineException extends AgoException
{
	public MalformedJSDLineException(String line)
	{
		super("Malformed jar source descriptor line: " + line);
	}
}
