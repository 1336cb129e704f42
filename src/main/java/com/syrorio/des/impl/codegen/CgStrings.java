/*
 * Creates one shared resource manager on first use, under the class lock, and reads the code
 * generators' messages from it by number.
 */
package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The message bundle of the code generators.
 */
public class CgStrings {
	private static AgoRsrcMgr m_IC = null;

	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/codegen/", "CgStrings%1.123");
		return m_IC;
	}

	public static String getString(int messageID) {
		return getIC().getString(messageID);
	}
}
