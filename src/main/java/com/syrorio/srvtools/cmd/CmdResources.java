/*
 * Holds message references for the undeploy command and resolves them to strings through one
 * resource manager, built under a lock on the first use of getIC or getString.
 */
package com.syrorio.srvtools.cmd;

import com.syrorio.rt.util.AgoRsrcMgr;

public class CmdResources 
{
	/**
	 * Keys passed to the resource manager; PvUndeploy uses them for usage text, errors and status
	 * messages.
	 */
	public static final int UNDEPLOY_USAGE			= 0;
	public static final int ERR_NO_SERVER			= 1;
	public static final int ERR_NO_DATABASE			= 2;
	public static final int ERR_NO_ARCHIVE			= 3;
	public static final int UNKNOWN_ARCHIVE			= 4;
	public static final int STR_DONE				= 5;
	public static final int ERR_UNDEPLOYING			= 6;
	public static final int UNDEPLOY_DESCRIPTION	= 7;

	

	private static AgoRsrcMgr m_IC = null ;    // instance of ic class.
	public static synchronized AgoRsrcMgr getIC()
	{
		if (m_IC == null)
			m_IC = new AgoRsrcMgr( "com/syrorio/srvtools/cmd/"
										  , "CmdResources%1.123" ) ;
		return m_IC ;
	}

	public static String getString( int resourceReference )
	{
		 return getIC().getString( resourceReference ) ;
	}

}
