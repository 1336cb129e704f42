package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

//=== DBXFailedToConnect ========================================================
public class DBXFailedToConnect extends DBXception
{
	/** Create an exception with just a message id. */
	public DBXFailedToConnect(AgoRsrcMgr rsrcMgr, int msgid)
	{
		// No parent exception and no message arguments.
		this(null, rsrcMgr, msgid, null, null);
	}

	/** Create an exception with just a text message. */
	public DBXFailedToConnect(String reason)
	{
		super(reason);
	}

	/** Capture parent exception 
	 */
	public DBXFailedToConnect(Throwable parent, 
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
	public DBXFailedToConnect(Throwable parent, String message)
	{
	    super(parent, message);
	}
}
