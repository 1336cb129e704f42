// Stand-in for the com.phaos crypto toolkit's PrivateKey: a private key over the JDK's JCA.
package com.phaos.crypto;

public interface PrivateKey extends Key
{
	/** The JCA key that does the work. */
	public java.security.PrivateKey toJCA();

	/** The algorithm that a Cipher is initialized with. */
	public String getAlgID();
}
