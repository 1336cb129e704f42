// Stand-in for the com.phaos crypto toolkit's Arcfour: the RC4 stream cipher of the JDK (ARCFOUR).
package com.phaos.crypto;

import javax.crypto.spec.SecretKeySpec;

public class Arcfour extends Cipher
{
	public Arcfour()
	{
		super("ARCFOUR");
	}

	public void setKey(SymmetricKey key) throws InvalidKeyException
	{
		initialize("ARCFOUR", key);
	}

	protected java.security.Key toJCA(Key key) throws InvalidKeyException
	{
		if (!(key instanceof SymmetricKey))
			throw new InvalidKeyException("Not a symmetric key");
		return new SecretKeySpec(key.getEncoded(), "ARCFOUR");
	}
}
