// Stand-in for the com.phaos certificate toolkit's X509: an X.509 certificate over java.security.cert.
package com.phaos.cert;

import com.phaos.crypto.AuthenticationException;
import com.phaos.crypto.PublicKey;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class X509
{
	private X509Certificate m_cert;

	public X509(X509Certificate cert)
	{
		m_cert = cert;
	}

	/** Reads a certificate in DER or PEM form. */
	public X509(InputStream in) throws IOException
	{
		try
		{
			m_cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Not an X.509 certificate: " + e.getMessage());
		}
	}

	public X509(byte[] data) throws IOException
	{
		this(new ByteArrayInputStream(data));
	}

	public X509(File file) throws IOException
	{
		this(readFile(file));
	}

	public X509(URL url) throws IOException
	{
		this(readURL(url));
	}

	private static byte[] readFile(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	private static byte[] readURL(URL url) throws IOException
	{
		InputStream in = url.openStream();
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	public X509Certificate toJCA()
	{
		return m_cert;
	}

	public PublicKey getPublicKey()
	{
		return new PublicKey(m_cert.getPublicKey());
	}

	public PublicKey getKey()
	{
		return getPublicKey();
	}

	public X500Name getHolder()
	{
		return new X500Name(m_cert.getSubjectX500Principal());
	}

	public X500Name getIssuer()
	{
		return new X500Name(m_cert.getIssuerX500Principal());
	}

	/** The MD5 digest of the DER form. */
	public byte[] getFingerprint()
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(m_cert.getEncoded());
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/** Checks the signature with the certificate's own key: true for a valid self-signed certificate. */
	public boolean verify() throws AuthenticationException
	{
		try
		{
			m_cert.verify(m_cert.getPublicKey());
			return true;
		}
		catch (java.security.SignatureException e)
		{
			return false;
		}
		catch (GeneralSecurityException e)
		{
			throw new AuthenticationException(e.getMessage());
		}
	}

	/** Writes the DER form. */
	public void output(OutputStream out) throws IOException
	{
		try
		{
			out.write(m_cert.getEncoded());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public String toString()
	{
		return m_cert.toString();
	}

	/** The length of the DER form. */
	public int length()
	{
		try
		{
			return m_cert.getEncoded().length;
		}
		catch (GeneralSecurityException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}
}
