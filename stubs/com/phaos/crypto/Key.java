// Stand-in for the com.phaos crypto toolkit's Key (no registry serves the toolkit): a key over the JDK's JCA.
package com.phaos.crypto;

public interface Key
{
	public String getAlgorithm();

	public byte[] getEncoded();
}
