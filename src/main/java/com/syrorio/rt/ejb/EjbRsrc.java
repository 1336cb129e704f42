/*
 * Defines integer indexes for EJB runtime error messages and turns an index into text through one
 * lazily created AgoRsrcMgr that every getString call shares.
 */
package com.syrorio.rt.ejb;

import com.syrorio.rt.util.AgoRsrcMgr;

public class EjbRsrc {

	public static final int
		FACTORY_INITIALIZATION_ERROR = 0,
		LOOKUP_NAME_NOT_FOUND=1,
		REMOTE_OBJECT_ERROR=2,
		INVALID_URL_FORMAT_ERROR=3,
		INVALID_URL_OR_IO_ERROR=4,
		NO_SERVER_CONNECTION_ERROR=5,
		ERR_CREATE_REMOTE_SESSION=6,
		ERR_NAMING_REMOTE_SESSION=7,
		ERR_REMOTE_SESSION=8,
		ERR_NO_LOGIN_HANDLER=9,
		ERR_LOGIN_REMOTE=10,
		ERR_RESTART_SESSION=11,
		ERR_INVOKE_BUSOBJ=12,
		ERR_BEAN_DOES_NOT_EXIST=13,
		ERR_GET_OBJECT_FOR_HANDLE_FAILED=14,
		ERR_INCOMPATIBLE_HANDLE_VERSIONS=15,
		ERR_NOPK_FOR_SB=16,
		ERR_NOSTATE_FOR_EB=17;

	private static AgoRsrcMgr m_IC = null;
	/**
	 * Synchronized so that callers racing on the first call still create only one manager; every
	 * later call returns the cached instance.
	 */
	public static synchronized AgoRsrcMgr getIC() {
		if (m_IC == null) {
			 m_IC = new AgoRsrcMgr("com/syrorio/rt/ejb/","EjbRsrc%1.123");
		}
		return m_IC;
	}
	public static String getString(int idx) {
		return getIC().getString(idx);
	}
}
