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

	/** The CAs to trust: with the CA flag required, only those whose basic constraints mark a CA. */
	public Vector getTrustedCAs()
	{
		if (!m_requireCAFlag)
			return m_cas;
		Vector cas = new Vector();
		for (int i = 0; i < m_cas.size(); i++)
			if (((X509)m_cas.elementAt(i)).toJCA().getBasicConstraints() >= 0)
				cas.addElement(m_cas.elementAt(i));
		return cas;
	}

	/** Whether a trusted certificate must be marked as a CA (basic constraints). */
	public void setRequireCAFlag(boolean flag)
	{
		m_requireCAFlag = flag;
	}
}
