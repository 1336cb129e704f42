package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The messages of the admin client and of the ACL classes.
 */
public class PvrAdmResources
{
	private static AgoRsrcMgr m_IC;

	/**
	 * The manager is created on first use and then shared by every caller.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/rts/adminclient/", "PvrAdmResources%1.123");
		}
		return m_IC;
	}

	public static String getString(int id) {
		return getIC().getString(id);
	}
}
