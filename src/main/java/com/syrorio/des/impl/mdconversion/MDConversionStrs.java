/*
 * Lazily builds one shared resource manager for this package's message strings, with getIC
 * synchronized so only one is created, and looks messages up by numeric id.
 */
package com.syrorio.des.impl.mdconversion;

import com.syrorio.rt.util.AgoRsrcMgr;

public class MDConversionStrs {
	static public final int MSG_FIXED_CODE = 0;
	static public final int MSG_RENAMED_CODE = 1;
    static private AgoRsrcMgr m_IC = null;

    public static synchronized AgoRsrcMgr getIC() {
		if(m_IC == null)
		{
			String packagePath = "com/syrorio/des/impl/mdconversion/";
			String fileName = "MDConversionStrs%1.123";
			m_IC = new AgoRsrcMgr(packagePath, fileName);
		}

		return m_IC;
	}

    public static String getString(int messageID) {
		return getIC().getString(messageID);
	}
}
