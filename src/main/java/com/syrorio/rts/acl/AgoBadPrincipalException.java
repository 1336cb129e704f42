package com.syrorio.rts.acl;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;

/**
 * Thrown when trying to instantiate a Principal from stored information
 * and the security information has been corrupted.
 */

public class AgoBadPrincipalException extends AgoSecurityException
{
	public AgoBadPrincipalException(String message)
	{
		super(message);
	}


	/**
	 * The message is built from resource msgId with up to two arguments. parent is kept as the
	 * cause.
	 */
	public AgoBadPrincipalException(Throwable parent, AgoRsrcMgr rcm, int msgId, String arg1, String arg2)
	{
	    super(parent, rcm, msgId, arg1, arg2);
	}
}
