// Stand-in for the com.phaos certificate toolkit's TrustedCAPolicy: the CA certificates that a
// server's certificate chain must lead to; SSLSocket makes a JSSE trust manager of them.
package com.phaos.cert;

import java.util.Vector;

public class TrustedCAPolicy
{
	private Vector m_cas = new Vector();
	private boolean m_requireCAFlag = true;

	public void addTrustedCA(X509 ca)
	{
		m_cas.addElement(ca);
	}

	public Vector getTrustedCAs()
	{
		return m_cas;
	}

	/** Whether a trusted certificate must be marked as a CA (basic constraints). */
	public void setRequireCAFlag(boolean flag)
	{
		m_requireCAFlag = flag;
	}

	public boolean getRequireCAFlag()
	{
		return m_requireCAFlag;
	}
}
