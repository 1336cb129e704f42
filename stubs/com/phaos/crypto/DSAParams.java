// Stand-in for the com.phaos crypto toolkit's DSAParams: the p, q and g of a DSA key.
package com.phaos.crypto;

import java.math.BigInteger;

public class DSAParams
{
	private java.security.interfaces.DSAParams m_params;

	DSAParams(java.security.interfaces.DSAParams params)
	{
		m_params = params;
	}

	public BigInteger getP()
	{
		return m_params.getP();
	}

	public BigInteger getQ()
	{
		return m_params.getQ();
	}

	public BigInteger getG()
	{
		return m_params.getG();
	}
}
