package com.syrorio.shr.aghttp;

/**
 * The user cancelled a login, met where no IOException can be thrown.
 */
public class AgoLoginCancelledRuntimeException extends RuntimeException
{
	public AgoLoginCancelledRuntimeException(String message)
	{
		super(message);
	}
}
