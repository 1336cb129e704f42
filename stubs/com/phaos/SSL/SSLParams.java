// Stand-in for the com.phaos SSL toolkit's SSLParams: the settings of a client's SSL sockets,
// turned into a JSSE SSLContext. The cipher suite codes are not mapped to JSSE names: JSSE's own
// enabled suites, which hold the AES-GCM suites that the callers list, are used.
package com.phaos.SSL;

import com.phaos.cert.TrustedCAPolicy;
import com.phaos.cert.X509;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLParams
{
	private short[] m_suites;
	private boolean m_debug;
	private boolean m_resumable = true;
	private SSLCertificateVerifier m_verifier;
	private TrustedCAPolicy m_trustPolicy;
	private SSLCertificate m_clientCert;

	public void setClientCipherSuites(short[] suites)
	{
		m_suites = suites;
	}

	public void setDebug(boolean debug)
	{
		m_debug = debug;
	}

	public boolean getDebug()
	{
		return m_debug;
	}

	public void setResumableSessions(boolean resumable)
	{
		m_resumable = resumable;
	}

	public boolean getResumableSessions()
	{
		return m_resumable;
	}

	public void setCertVerifier(SSLCertificateVerifier verifier)
	{
		m_verifier = verifier;
	}

	public void setCertificateTrustPolicy(TrustedCAPolicy policy)
	{
		m_trustPolicy = policy;
	}

	public void setClientCert(SSLCertificate cert)
	{
		m_clientCert = cert;
	}

	/**
	 * The JSSE context of these settings: no check of the server when the verifier
	 * says so, else the trusted CAs of the policy, else the JDK's trusted CAs; the
	 * client certificate, if any, is offered to servers that ask for one.
	 */
	SSLContext createContext() throws IOException
	{
		try
		{
			TrustManager[] trust = null;
			if (m_verifier != null && !m_verifier.isVerifying())
			{
				trust = new TrustManager[] { new X509TrustManager()
				{
					public void checkClientTrusted(X509Certificate[] chain, String authType)
					{
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType)
					{
					}

					public X509Certificate[] getAcceptedIssuers()
					{
						return new X509Certificate[0];
					}
				} };
			}
			else if (m_trustPolicy != null)
			{
				KeyStore cas = KeyStore.getInstance(KeyStore.getDefaultType());
				cas.load(null, null);
				for (int i = 0; i < m_trustPolicy.getTrustedCAs().size(); i++)
					cas.setCertificateEntry("ca" + i, ((X509)m_trustPolicy.getTrustedCAs().elementAt(i)).toJCA());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(cas);
				trust = tmf.getTrustManagers();
			}
			KeyManager[] keys = null;
			if (m_clientCert != null && m_clientCert.getPrivateKey() != null)
			{
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(null, null);
				Certificate[] chain = new Certificate[m_clientCert.getCertificateList().size()];
				for (int i = 0; i < chain.length; i++)
					chain[i] = ((X509)m_clientCert.getCertificateList().elementAt(i)).toJCA();
				char[] pw = "client".toCharArray();
				store.setKeyEntry("client", m_clientCert.getPrivateKey().toJCA(), pw, chain);
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(store, pw);
				keys = kmf.getKeyManagers();
			}
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys, trust, null);
			return context;
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("SSL setup failed: " + e.getMessage());
		}
	}
}
