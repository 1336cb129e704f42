// Stand-in for the com.phaos crypto toolkit's KeyPair: a public and a private key.
package com.phaos.crypto;

public class KeyPair
{
	private PublicKey m_public;
	private PrivateKey m_private;

	public KeyPair(PublicKey publicKey, PrivateKey privateKey)
	{
		m_public = publicKey;
		m_private = privateKey;
	}

	public PublicKey getPublic()
	{
		return m_public;
	}

	public PrivateKey getPrivate()
	{
		return m_private;
	}
}
