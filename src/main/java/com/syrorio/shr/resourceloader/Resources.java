package com.syrorio.shr.resourceloader;

import com.syrorio.rt.util.AgoRsrcMgr;

/*
 * Resources
 *
 * Encapsulates the Resource Manager for the resource loader and the archive tools.
 */
public class Resources
{
	private static AgoRsrcMgr m_IC;

	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/shr/resourceloader/", "Resources%1.123");
		}
		return m_IC;
	}
}
