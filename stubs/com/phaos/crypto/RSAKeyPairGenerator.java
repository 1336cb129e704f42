// Stand-in for the com.phaos crypto toolkit's RSAKeyPairGenerator: the JDK's RSA KeyPairGenerator.
package com.phaos.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;

public class RSAKeyPairGenerator
{
	private KeyPairGenerator m_generator;

	public RSAKeyPairGenerator()
	{
		try
		{
			m_generator = KeyPairGenerator.getInstance("RSA");
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public void initialize(int bits, DigestRandomBitsSource random)
	{
		m_generator.initialize(bits, random.getRandom());
	}

	public KeyPair generateKeyPair()
	{
		java.security.KeyPair pair = m_generator.generateKeyPair();
		return new KeyPair(new PublicKey(pair.getPublic()), new RSAPrivateKey(pair.getPrivate()));
	}
}
