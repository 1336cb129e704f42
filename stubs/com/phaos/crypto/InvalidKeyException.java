// Stand-in for the com.phaos crypto toolkit's InvalidKeyException: a key that a cipher cannot use.
package com.phaos.crypto;

public class InvalidKeyException extends Exception
{
	public InvalidKeyException(String message)
	{
		super(message);
	}
}
