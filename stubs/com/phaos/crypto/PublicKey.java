// Stand-in for the com.phaos crypto toolkit's PublicKey: wraps a JCA public key.
package com.phaos.crypto;

public class PublicKey implements Key
{
	private java.security.PublicKey m_key;

	public PublicKey(java.security.PublicKey key)
	{
		m_key = key;
	}

	public String getAlgorithm()
	{
		return m_key.getAlgorithm();
	}

	public byte[] getEncoded()
	{
		return m_key.getEncoded();
	}

	public java.security.PublicKey toJCA()
	{
		return m_key;
	}

	public String getAlgID()
	{
		return getAlgorithm();
	}
}
