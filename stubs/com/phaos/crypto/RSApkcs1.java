// Stand-in for the com.phaos crypto toolkit's RSApkcs1: RSA with PKCS#1 v1.5 padding over javax.crypto.
package com.phaos.crypto;

public class RSApkcs1 extends Cipher
{
	public RSApkcs1()
	{
		super("RSA/ECB/PKCS1Padding");
	}

	protected java.security.Key toJCA(Key key) throws InvalidKeyException
	{
		if (key instanceof PublicKey)
			return ((PublicKey)key).toJCA();
		if (key instanceof PrivateKey)
			return ((PrivateKey)key).toJCA();
		throw new InvalidKeyException("Not an RSA key");
	}
}
