package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

/** Database exception class. 
 */
public class DBXception extends AmbryException
{
	/** Create an exception with just a message id. */
	public DBXception(AgoRsrcMgr rsrcMgr, int msgid)
	{
		// No parent exception and no message arguments.
		this(null, rsrcMgr, msgid, null, null);
	}

	/** Create an exception with just a text message. */
	public DBXception(String reason)
	{
		super(reason);
	}

	/** Create an exception from a message id, capturing the parent exception.
	 */
	 public DBXception(Throwable parent, 
						AgoRsrcMgr rsrcMgr, 
						int   msgid, 
						String arg1, 
						String arg2)
	{
	    super(parent, rsrcMgr, msgid, arg1, arg2);
	}
	
	public DBXception(Throwable parent, String message)
	{
		super(parent, message);
	}

	public void print()
	{
		// Always writes to stdout, whatever the Debug settings.
		System.out.println("** DBXecption : " + getMessage());
	}
}
