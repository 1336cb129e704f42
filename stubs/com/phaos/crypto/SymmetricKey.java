// Stand-in for the com.phaos crypto toolkit's SymmetricKey: the raw bytes of a secret key.
package com.phaos.crypto;

public class SymmetricKey implements Key
{
	private byte[] m_bytes;

	public SymmetricKey(byte[] bytes)
	{
		m_bytes = bytes.clone();
	}

	public String getAlgorithm()
	{
		return "RAW";
	}

	public byte[] getEncoded()
	{
		return m_bytes.clone();
	}
}
