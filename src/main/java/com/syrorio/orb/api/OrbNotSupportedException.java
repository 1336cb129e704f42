/*
 * Exception for an unsupported ORB platform, built from a plain message or from an AgoRsrcMgr,
 * message id and two optional arguments, with an optional cause; every constructor ends in
 * AgoException.
 */
package com.syrorio.orb.api;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class OrbNotSupportedException extends AgoException {

	public OrbNotSupportedException()
	{
	}
	
	public OrbNotSupportedException( AgoRsrcMgr rsrcMgr, int msgid ) {
		// Passes no cause and null for both message arguments.
		this( null, rsrcMgr, msgid, null, null );
	}

	public OrbNotSupportedException( String message )
	{
		this( null, message );
	}

	public OrbNotSupportedException( Throwable e,  AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2 ) {
		super( e, rsrcMgr, msgid, arg1, arg2 );
	}

	public OrbNotSupportedException( Throwable parent, String message )
	{
		super( parent, message );
	}
}
