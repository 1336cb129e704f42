package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

//=== DBXFailedInitialization ===================================================
public class DBXFailedInitialization extends DBXception
{
	/** Create an exception with just a message id. */
	public DBXFailedInitialization(AgoRsrcMgr rsrcMgr, int msgid)
	{
		// No parent exception and no message arguments.
		this(null, rsrcMgr, msgid, null, null);
	}

	/** Create an exception with just a text message. */
	public DBXFailedInitialization(String reason)
	{
		super(reason);
	}

	/** Capture parent exception 
	 */
	public DBXFailedInitialization(Throwable parent, 
									AgoRsrcMgr rsrcMgr, 
									int   msgid, 
									String arg1, 
									String arg2)
	{
        super(parent, rsrcMgr, msgid, arg1, arg2);
    }
    
    
	/**
	 * Uses a literal message instead of a resource id, keeping the cause.
	 */
	public DBXFailedInitialization(Throwable parent, String message)
	{
		super(parent, message);
	}
}
