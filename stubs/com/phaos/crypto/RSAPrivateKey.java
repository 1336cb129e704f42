// Stand-in for the com.phaos crypto toolkit's RSAPrivateKey: wraps a JCA RSA private key.
package com.phaos.crypto;

import java.io.IOException;
import java.io.OutputStream;

public class RSAPrivateKey implements PrivateKey
{
	private java.security.PrivateKey m_key;

	public RSAPrivateKey(java.security.PrivateKey key)
	{
		m_key = key;
	}

	public String getAlgorithm()
	{
		return "RSA";
	}

	/** The PKCS#8 DER encoding. */
	public byte[] getEncoded()
	{
		return m_key.getEncoded();
	}

	public java.security.PrivateKey toJCA()
	{
		return m_key;
	}

	/** The length of the modulus in bytes. */
	public int modulusLength()
	{
		return (((java.security.interfaces.RSAKey)m_key).getModulus().bitLength() + 7) / 8;
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(getEncoded());
	}

	public String getAlgID()
	{
		return getAlgorithm();
	}
}
