// Stand-in for the com.phaos crypto toolkit's CipherException: a failed encryption or decryption.
package com.phaos.crypto;

public class CipherException extends Exception
{
	public CipherException(String message)
	{
		super(message);
	}
}
