/*
 * Holds the message ids that AgPageImporter passes to its resource manager, and creates that
 * shared AgoRsrcMgr lazily on first request so every later caller gets the same instance.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AgPageImporterRSrc
{
	public static final int STR_USAGE = 0;
	public static final int IMPORT_PAGE_DESCRIPTION = 1;
	public static final int ERR_WRONG_NUMBER_OF_ARGS = 2;
	public static final int ERR_BAD_HTML_FILE_NAME = 3;
	public static final int ERR_HTML_FILE_EXISTS = 4;
	public static final int ERR_EXCEPTION_IMPORTING = 5;
	public static final int ERR_EXCEPTION_CMD_ARGS = 6;
	public static final int ERR_ARG_DOES_NOT_EXIST = 7;
	public static final int STR_UPGRADING = 8;
	public static final int STR_ASSOC_URLS = 9;
	public static final int STR_DONE = 10;

	private static AgoRsrcMgr m_IC;

	/**
	 * Synchronized so two threads calling at once cannot each construct a manager.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null)
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/cmd/", "AgPageImporterRSrc%1.123");
		return m_IC;
	}

	public static String getString(int id) {
		return getIC().getString(id);
	}

}
