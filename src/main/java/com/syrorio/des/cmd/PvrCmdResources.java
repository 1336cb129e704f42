/*
 * Holds the numeric IDs of the command-line messages and lazily builds one shared resource
 * manager; getString looks up an ID's text through getIC, which creates that manager on first use.
 */
package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgoRsrcMgr;

public class PvrCmdResources {
	// Error messages for the command line
    public static final int CMDLINE_USAGE = 0;
    /**
     * Each ID is CMDLINE_USAGE plus a fixed offset, giving the consecutive values 0 through 13, so
     * changing CMDLINE_USAGE shifts every ID together.
     */
    public static final int CMDGUI_USAGE = CMDLINE_USAGE + 1;
    public static final int CMD_UNKNOWN = CMDLINE_USAGE + 2;
    public static final int CMD_NO_BATCH_FILE = CMDLINE_USAGE + 3;
	public static final int CMD_MORE_INFO = CMDLINE_USAGE + 4;
	public static final int CMD_ERRORLOG_URL = CMDLINE_USAGE + 5;
	public static final int CMD_SINGLE_LETTER = CMDLINE_USAGE + 6;
	public static final int CMD_RETURNED = CMDLINE_USAGE + 7;
	public static final int CMD_FIND_COMMANDLIST = CMDLINE_USAGE + 8;
	public static final int CMD_INCORRECT_FORMAT = CMDLINE_USAGE + 9;
	public static final int CMD_UNKNOWN_TYPE = CMDLINE_USAGE + 10;
	public static final int CMD_INCORRECT_HOST = CMDLINE_USAGE + 11;
	public static final int CMD_NEED_LOGIN_INFO = CMDLINE_USAGE + 12;
	public static final int CMD_OUT_OF_MEM = CMDLINE_USAGE + 13;

	// Lazily created resource manager for this package's messages.
	static private AgoRsrcMgr m_IC = null;
	
	// ----------------------------------------------------------------------
	// getIC
	// ----------------------------------------------------------------------
	public static synchronized AgoRsrcMgr getIC() {
		// Because getIC is synchronized, concurrent first callers create only one manager, and
		// every later call returns that same instance.
		if (m_IC == null) {
			m_IC = new AgoRsrcMgr("com/syrorio/des/cmd/", "PvrCmdResources%1.123"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		return m_IC;
	}

	// ----------------------------------------------------------------------
	// Convenience method that returns a message given the id from this
	// package's resource bundle.
	// ----------------------------------------------------------------------
	public static String getString(int id) {
		// Calls getIC rather than reading m_IC directly, so the manager gets created even when
		// this is the first message requested.
		return PvrCmdResources.getIC().getString(id);
	}
}
