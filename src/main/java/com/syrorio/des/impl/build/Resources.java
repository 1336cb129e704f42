package com.syrorio.des.impl.build;

import com.syrorio.rt.util.AgoRsrcMgr;

/*
 * Resources
 * 
 * Encapsulates the Resource Manager for the project and makes the
 * strings available to the rest of the application.
 */
public class Resources 
{
	/*
	 * The singleton instance.
	 */
	private static AgoRsrcMgr m_IC;
	
	// keys to resource strings
	public static final int STR_IDL_STATUS  = 0;
	
	
	/*
	 * getIC
	 * 
	 * Return a (single instance) AgoRsrcMgr build that centralizes usage
	 * of all resources by this Java "application layer".
	 */
	public static synchronized AgoRsrcMgr getIC() 
	{
		// Created on the first call and reused by every later call.
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/build/", "Resources%1.123");
		}
		return m_IC;
	}
	
	/*
	 * getString
	 * 
	 * Given a resourceID, return its value
	 */
	public static String getString(int id)
	{
		// id is one of the STR_ constants, e.g. STR_IDL_STATUS.
		return getIC().getString(id);
	}
}
