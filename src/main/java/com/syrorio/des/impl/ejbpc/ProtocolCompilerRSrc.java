package com.syrorio.des.impl.ejbpc;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * This class encapsulate the resource IDs of all
 * the strings used in package com.syrorio.des.impl.ejbpc.
 */
public class ProtocolCompilerRSrc 
{
	/**
	 * These ids are the values passed to getString.
	 */
	public static final int ERR_CMD_FAILED = 0;
	public static final int STR_GENERATING_STUBS = 1;
	public static final int ERR_NO_CALL_TO_COMPILE = 2;
	public static final int ERR_NO_STUBS_TO_COMPILE = 3;
	
	
	private static AgoRsrcMgr m_IC = null;
	
	public static synchronized AgoRsrcMgr getIC()
	{
		// Created on the first call and reused by every later one.
		if (m_IC == null)
		{
			m_IC = new AgoRsrcMgr ("com/syrorio/des/impl/ejbpc/", 
										"ProtocolCompilerRSrc%1.123");
		}
		return m_IC;
	}
	
	public static String getString (int id)
	{
		return getIC ().getString (id);
	}
}
