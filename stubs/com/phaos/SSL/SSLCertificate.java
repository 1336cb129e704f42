// Stand-in for the com.phaos SSL toolkit's SSLCertificate: a client's private key with its
// certificate chain (com.phaos.cert.X509 objects, the client's first).
package com.phaos.SSL;

import com.phaos.crypto.PrivateKey;

import java.util.Vector;

public class SSLCertificate
{
	public Vector certificateList = new Vector();
	public PrivateKey privateKey;

	public Vector getCertificateList()
	{
		return certificateList;
	}

	public void setCertificateList(Vector list)
	{
		certificateList = list;
	}

	public PrivateKey getPrivateKey()
	{
		return privateKey;
	}

	public void setPrivateKey(PrivateKey key)
	{
		privateKey = key;
	}
}
