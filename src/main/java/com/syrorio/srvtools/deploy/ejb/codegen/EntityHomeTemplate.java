/*
 * Hands out strings by id from one shared AgoRsrcMgr, built on first use for the codegen resource
 * path.
 */
package com.syrorio.srvtools.deploy.ejb.codegen;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EntityHomeTemplate
{
	public static final int CODE	= 0;

	private static AgoRsrcMgr m_IC	= null;
	
	/**
	 * Synchronized so concurrent first calls build only one m_IC.
	 */
	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr(
				"com/syrorio/srvtools/deploy/ejb/codegen/",
				"EntityHomeTemplate%1.123");
		return m_IC;
	}
	
	public static String getString(int id)
	{
		return getIC().getString(id);
	}
}
