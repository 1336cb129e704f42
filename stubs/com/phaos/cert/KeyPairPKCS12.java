// Stand-in for the com.phaos certificate toolkit's KeyPairPKCS12: one private key with its
// certificate chain in a password-protected PKCS#12 store, over the JDK's PKCS12 KeyStore.
package com.phaos.cert;

import com.phaos.crypto.PrivateKey;
import com.phaos.crypto.PrivateKeyPKCS8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

public class KeyPairPKCS12 extends PKCS12
{
	private static final String ALIAS = "key";

	private String m_password;
	private PrivateKey m_key;
	private Vector m_chain = new Vector();

	/** Reads a store; its first key entry is the pair. */
	public KeyPairPKCS12(String password, InputStream in) throws IOException
	{
		m_password = password;
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, password.toCharArray());
			for (Enumeration e = store.aliases(); e.hasMoreElements();)
			{
				String alias = (String)e.nextElement();
				if (!store.isKeyEntry(alias))
					continue;
				java.security.PrivateKey key = (java.security.PrivateKey)store.getKey(alias, password.toCharArray());
				PrivateKeyPKCS8 pkcs8 = new PrivateKeyPKCS8();
				pkcs8.input(new ByteArrayInputStream(key.getEncoded()));
				m_key = pkcs8.getKey();
				Certificate[] chain = store.getCertificateChain(alias);
				for (int i = 0; chain != null && i < chain.length; i++)
					m_chain.addElement(new X509((X509Certificate)chain[i]));
				return;
			}
			throw new IOException("No private key in the PKCS#12 data");
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot read the PKCS#12 data: " + e.getMessage());
		}
	}

	/** @param flags not used: the store is always written in DER */
	public KeyPairPKCS12(String password, PrivateKeyPKCS8 key, Vector certificates, int flags)
	{
		m_password = password;
		m_key = key.getKey();
		m_chain.addAll(certificates);
	}

	public PrivateKey getPrivateKey()
	{
		return m_key;
	}

	public PrivateKeyPKCS8 getPrivateKeyPKCS8()
	{
		return new PrivateKeyPKCS8(m_key);
	}

	/** The X509 certificates, the holder's first. */
	public Vector getCertificateChain()
	{
		return m_chain;
	}

	public void output(OutputStream out) throws IOException
	{
		try
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			Certificate[] chain = new Certificate[m_chain.size()];
			for (int i = 0; i < chain.length; i++)
				chain[i] = ((X509)m_chain.elementAt(i)).toJCA();
			store.setKeyEntry(ALIAS, m_key.toJCA(), m_password.toCharArray(), chain);
			store.store(out, m_password.toCharArray());
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot write the PKCS#12 data: " + e.getMessage());
		}
	}
}
