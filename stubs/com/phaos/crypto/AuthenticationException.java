// Stand-in for the com.phaos crypto toolkit's AuthenticationException: a signature that cannot be checked.
package com.phaos.crypto;

public class AuthenticationException extends Exception
{
	public AuthenticationException(String message)
	{
		super(message);
	}
}
