// Stand-in for the com.phaos crypto toolkit's DigestRandomBitsSource: a random source made
// from a digest, here a JDK SecureRandom that the seed feeds.
package com.phaos.crypto;

import java.security.SecureRandom;

public abstract class DigestRandomBitsSource
{
	private SecureRandom m_random;

	protected DigestRandomBitsSource(SecureRandom random)
	{
		m_random = random;
	}

	public void seed(byte[] seed)
	{
		m_random.setSeed(seed);
	}

	SecureRandom getRandom()
	{
		return m_random;
	}
}
