package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The EJB validator's localized text, resolved through one shared AgoRsrcMgr. The callers pass
 * the numeric keys directly.
 */
public class Resources
{
	private static AgoRsrcMgr m_IC;

	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/ejbvalidator/", "Resources%1.123");
		return m_IC;
	}
}
