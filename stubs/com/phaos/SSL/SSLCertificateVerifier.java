// Stand-in for the com.phaos SSL toolkit's SSLCertificateVerifier: whether the server's
// certificate chain is checked at all (false accepts any chain).
package com.phaos.SSL;

public class SSLCertificateVerifier
{
	private boolean m_verify;

	public SSLCertificateVerifier(boolean verify)
	{
		m_verify = verify;
	}

	public boolean isVerifying()
	{
		return m_verify;
	}
}
