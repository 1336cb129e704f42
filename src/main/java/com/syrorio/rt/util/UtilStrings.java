package com.syrorio.rt.util;

/**
 * Message ids of this package, plus the resource manager that holds their texts.
 */
public class UtilStrings {
	private static AgoRsrcMgr m_IC = null;

	/**
	 * Builds the resource manager on first use and returns that same instance on later calls.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/rt/util/", "UtilStrings%1.123");
		}
		return m_IC;
	}

	public static String getString(int idx) {
		return getIC().getString(idx);
	}
}
