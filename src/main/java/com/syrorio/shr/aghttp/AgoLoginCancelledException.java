package com.syrorio.shr.aghttp;

import java.io.IOException;

/**
 * The user cancelled the login that a server asked for.
 */
public class AgoLoginCancelledException extends IOException
{
	public AgoLoginCancelledException(String message)
	{
		super(message);
	}
}
