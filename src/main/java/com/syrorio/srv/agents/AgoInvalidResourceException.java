package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgoException;

/**
 * A URL or identifier that names no persistent resource.
 */
public class AgoInvalidResourceException extends AgoException
{
	public AgoInvalidResourceException(String message)
	{
		super(message);
	}
}
