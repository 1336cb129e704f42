package com.syrorio.orb.util;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Message ids of the ORB platform manager: 0, 1 and 2 report a platform without an ORB activation,
 * initialization or query object.
 */
public class ORBRsrc
{
	private static AgoRsrcMgr m_IC = null;

	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/orb/util/", "ORBRsrc%1.123");
		return m_IC;
	}
}
