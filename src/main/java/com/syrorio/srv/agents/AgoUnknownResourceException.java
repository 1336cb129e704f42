package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgoException;

/**
 * A user content resource that is not known or is corrupted.
 */
public class AgoUnknownResourceException extends AgoException
{
	public AgoUnknownResourceException(String message)
	{
		super(message);
	}
}
