/*
 * Lists the integer ids of the package's localized strings and hands out one shared AgoRsrcMgr
 * that resolves and formats them.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoRsrcMgr;

public class Resources
{
	public static final int STR_STAT_KIND_COUNTER 		= 0;
	public static final int STR_STAT_KIND_VALUE 		= 1;
	public static final int STR_STAT_KIND_TIME 			= 2;
	public static final int STR_STAT_KIND_DURATION 		= 3;
	public static final int STR_STAT_KIND_STATIC		= 4;	
	public static final int STR_STAT_KIND_UNKNOWN		= 5;	
	public static final int STR_STAT_SUMMARY			= 6;
	public static final int STR_STAT_SUMMARY_EX			= 7;
	public static final int STR_TABLE_LIST_CHANGES_SUMMARY	= 8;
	public static final int STR_TABLE_SUBSET_SUMMARY	= 9;

	private static AgoRsrcMgr m_IC;

	/**
	 * Creates the manager on first call and reuses it afterwards; synchronization keeps concurrent
	 * first calls from creating two.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/rts/adminapi/","Resources%1.123");
		}
		return m_IC;
	}

	/**
	 * Resolves an id through the shared manager, creating it first if needed.
	 */
	public static String getString(int id) {
		return getIC().getString(id);
	}
	
}
