/*
 * Creates one AgoRsrcMgr for these messages on first use and returns that same one afterwards.
 */
package com.syrorio.rts.rtsutil;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The messages of the rtsutil classes.
 */
public class Strings
{
	private static AgoRsrcMgr m_IC;

	/**
	 * Synchronized, so callers that arrive at the same time cannot each create a manager.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/rts/rtsutil/", "Strings%1.123");
		}
		return m_IC;
	}
}
