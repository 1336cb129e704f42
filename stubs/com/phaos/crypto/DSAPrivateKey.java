// Stand-in for the com.phaos crypto toolkit's DSAPrivateKey: a JCA DSA private key read from its PKCS#8 DER form.
package com.phaos.crypto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

public class DSAPrivateKey implements PrivateKey
{
	private java.security.interfaces.DSAPrivateKey m_key;

	public DSAPrivateKey(java.security.PrivateKey key)
	{
		m_key = (java.security.interfaces.DSAPrivateKey)key;
	}

	public DSAPrivateKey(byte[] der) throws IOException
	{
		try
		{
			m_key = (java.security.interfaces.DSAPrivateKey)KeyFactory.getInstance("DSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Not a DSA private key: " + e.getMessage());
		}
	}

	public DSAPrivateKey(InputStream in) throws IOException
	{
		this(in.readAllBytes());
	}

	public DSAPrivateKey(File file) throws IOException
	{
		this(Files.readAllBytes(file.toPath()));
	}

	public String getAlgorithm()
	{
		return "DSA";
	}

	public byte[] getEncoded()
	{
		return m_key.getEncoded();
	}

	public java.security.PrivateKey toJCA()
	{
		return m_key;
	}

	public DSAParams getParams()
	{
		return new DSAParams(m_key.getParams());
	}

	public BigInteger getX()
	{
		return m_key.getX();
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
