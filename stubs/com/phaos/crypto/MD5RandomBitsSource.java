// Stand-in for the com.phaos crypto toolkit's MD5RandomBitsSource: the JDK's SHA1PRNG (the JDK
// has no MD5-based one); a source made with autoSeed false depends on the given seed alone.
package com.phaos.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class MD5RandomBitsSource extends DigestRandomBitsSource
{
	public MD5RandomBitsSource(boolean autoSeed)
	{
		super(create(autoSeed));
	}

	private static SecureRandom create(boolean autoSeed)
	{
		try
		{
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			if (autoSeed)
				random.nextBytes(new byte[1]);
			return random;
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
