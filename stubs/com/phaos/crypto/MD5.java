// Stand-in for the com.phaos crypto toolkit's MD5: the MD5 digest of the JDK; computeCurrent
// leaves the digest of what was added in digestBits.
package com.phaos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5
{
	public byte[] digestBits;
	private MessageDigest m_digest;

	public void init()
	{
		try
		{
			m_digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	public void update(byte[] data)
	{
		m_digest.update(data);
	}

	/** Adds the low bytes of the characters. */
	public void update(String s)
	{
		m_digest.update(s.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void computeCurrent()
	{
		digestBits = m_digest.digest();
	}
}
