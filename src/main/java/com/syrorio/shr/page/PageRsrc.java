/*
 * Builds the page controls' message manager on first use, under the class lock so only one is
 * made, and looks up strings by id.
 */
package com.syrorio.shr.page;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The message bundle of the page controls.
 */
public class PageRsrc {
	private static AgoRsrcMgr m_IC = null;

	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/shr/page/", "PageRsrc%1.123");
		return m_IC;
	}

	public static String getString(int id) {
		return getIC().getString(id);
	}
}
