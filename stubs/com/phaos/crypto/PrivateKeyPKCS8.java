// Stand-in for the com.phaos crypto toolkit's PrivateKeyPKCS8: a private key in PKCS#8 DER form,
// encrypted with a password (PBES2, HMAC-SHA256 and AES-256) when one is set, over the JDK's JCA.
package com.phaos.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PrivateKeyPKCS8
{
	private static final String PBE = "PBEWithHmacSHA256AndAES_256";

	private PrivateKey m_key;
	private String m_password;

	public PrivateKeyPKCS8()
	{
	}

	public PrivateKeyPKCS8(PrivateKey key)
	{
		m_key = key;
	}

	/** @param flags not used: the encoding is always DER */
	public PrivateKeyPKCS8(PrivateKey key, String password, int flags)
	{
		m_key = key;
		m_password = password;
	}

	public PrivateKeyPKCS8(String password, InputStream in) throws IOException
	{
		m_password = password;
		input(in);
	}

	public PrivateKeyPKCS8(String password, File file) throws IOException
	{
		m_password = password;
		input(new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
	}

	public void setPassword(String password)
	{
		m_password = password;
	}

	public PrivateKey getKey()
	{
		return m_key;
	}

	/** Reads the key: encrypted with the password when one is set and the data is encrypted, else plain. */
	public void input(InputStream in) throws IOException
	{
		byte[] der = in.readAllBytes();
		try
		{
			byte[] plain = der;
			if (m_password != null)
			{
				EncryptedPrivateKeyInfo info = null;
				try
				{
					info = new EncryptedPrivateKeyInfo(der);
				}
				catch (IOException notEncrypted)
				{
				}
				if (info != null)
				{
					Cipher cipher = Cipher.getInstance(info.getAlgName());
					cipher.init(Cipher.DECRYPT_MODE, secretKey(info.getAlgName()), info.getAlgParameters());
					plain = info.getKeySpec(cipher).getEncoded();
				}
			}
			m_key = toKey(plain);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot read the private key: " + e.getMessage());
		}
	}

	private SecretKey secretKey(String algorithm) throws GeneralSecurityException
	{
		return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(m_password.toCharArray()));
	}

	/** A plain PKCS#8 key, RSA or DSA. */
	static PrivateKey toKey(byte[] der) throws GeneralSecurityException
	{
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
		try
		{
			return new RSAPrivateKey(KeyFactory.getInstance("RSA").generatePrivate(spec));
		}
		catch (GeneralSecurityException notRSA)
		{
			return new DSAPrivateKey(KeyFactory.getInstance("DSA").generatePrivate(spec));
		}
	}

	/** The DER form: encrypted with the password when one is set. */
	public byte[] getEncoded() throws IOException
	{
		byte[] plain = m_key.getEncoded();
		if (m_password == null)
			return plain;
		try
		{
			byte[] salt = new byte[16];
			byte[] iv = new byte[16];
			SecureRandom random = new SecureRandom();
			random.nextBytes(salt);
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(PBE);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey(PBE), new PBEParameterSpec(salt, 10000, new IvParameterSpec(iv)));
			return new EncryptedPrivateKeyInfo(cipher.getParameters(), cipher.doFinal(plain)).getEncoded();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot encrypt the private key: " + e.getMessage());
		}
	}

	public void output(OutputStream out) throws IOException
	{
		out.write(getEncoded());
	}

	/** The length of the plain DER form. */
	public int length()
	{
		return (m_key == null) ? 0 : m_key.getEncoded().length;
	}
}
