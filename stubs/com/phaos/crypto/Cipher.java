// Stand-in for the com.phaos crypto toolkit's Cipher: a javax.crypto.Cipher set up with a key;
// encrypt and decrypt run the whole of the given data.
package com.phaos.crypto;

import java.security.GeneralSecurityException;

public abstract class Cipher
{
	private String m_transformation;
	private Key m_key;

	protected Cipher(String transformation)
	{
		m_transformation = transformation;
	}

	/** @param algID the key's algorithm, as getAlgID gives it */
	public void initialize(String algID, Key key) throws InvalidKeyException
	{
		if (key == null)
			throw new InvalidKeyException("No key");
		m_key = key;
	}

	protected abstract java.security.Key toJCA(Key key) throws InvalidKeyException;

	private byte[] run(int mode, byte[] data, int offset, int length) throws CipherException
	{
		if (m_key == null)
			throw new CipherException("No key set");
		try
		{
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(m_transformation);
			c.init(mode, toJCA(m_key));
			return c.doFinal(data, offset, length);
		}
		catch (GeneralSecurityException | InvalidKeyException e)
		{
			throw new CipherException(e.getMessage());
		}
	}

	/** @param last not used: each call is a whole message */
	public byte[] encrypt(byte[] data, int offset, int length, boolean last) throws CipherException
	{
		return run(javax.crypto.Cipher.ENCRYPT_MODE, data, offset, length);
	}

	public byte[] decrypt(byte[] data, int offset, int length, boolean last) throws CipherException
	{
		return run(javax.crypto.Cipher.DECRYPT_MODE, data, offset, length);
	}
}
