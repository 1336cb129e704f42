/*
 * Numeric message ids for deployment, plus one AgoRsrcMgr that getIC creates lazily and getString
 * uses to look up text for an id.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.rt.util.AgoRsrcMgr;

public class DeplResources
{
	public static final int ERR_NO_SERVER = 0;
	public static final int ERR_NO_DATABASE = 1;
	public static final int ERR_NO_SERVER_OR_DATABASE = 2;
	public static final int ERR_FILE_NOT_FOUND = 3;
	public static final int STR_DONE = 4;
	public static final int ERR_NO_XML_INPUT = 5;

	private static AgoRsrcMgr m_IC;

	/**
	 * Synchronized, so concurrent first calls create only one manager.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/deploy/", "DeplResources%1.123");
		return m_IC;
	}

	public static String getString(int id)
	{
		return getIC().getString(id);
	}
}
