package com.syrorio.des.impl.bean;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Gives numeric ids to the bean import messages, which are looked up in one lazily created, shared
 * resource manager.
 */
public class BeanStrings {
	public final static int ERR_MISC_IMPORT_ERROR = 0;
	public final static int ERR_BEAN_INTROSPECTION_ERROR = 1;
	public final static int ERR_NO_BEANS_IN_JAR_FILE = 2;
	public final static int STR_ANALYZING_JAR_FILE = 3;
	public final static int STR_IMPORTING = 4;
	public final static int STR_UPLOADING_JAR = 5;
	public final static int STR_IMPORT_SUCCESSFUL = 6;
	public final static int ERR_COMPILER_ERROR = 7;

	private static AgoRsrcMgr m_IC = null;

	/**
	 * Synchronized, so concurrent first calls create only one manager.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) { 
			m_IC = new AgoRsrcMgr("com/syrorio/des/impl/bean/", "BeanStrings%1.123");
		}
		return m_IC;
		
	}

	public static String getString(int id) {
		return getIC().getString(id);
	}

}
