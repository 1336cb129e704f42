package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;

/**
 * Thrown when a metadata property filter is given settings it cannot use.
 */
public class AgPropertyFilterException extends AgoException
{
	public AgPropertyFilterException(String msg)
	{
		super(msg);
	}
}
