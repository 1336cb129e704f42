package com.syrorio.des.impl.deploy;

/**
 * A jar named for deployment does not exist.
 */
public class JARNotFoundException extends Exception
{
	public JARNotFoundException(String message)
	{
		super(message);
	}
}
