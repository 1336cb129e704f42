package com.syrorio.rts.acl;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;

/**
 * Thrown when trying to instantiate an ACL from stored information
 * and the ACL has been corrupted.
 */

public class AgoBadAclException extends AgoSecurityException
{
	public AgoBadAclException(String message)
	{
		super(message);
	}


	/**
	 * The message is built from resource msgId with up to two arguments. AgoAcl passes null for
	 * unused ones.
	 */
	public AgoBadAclException(Throwable parent, AgoRsrcMgr rcm, int msgId, String arg1, String arg2)
	{
	    super(parent, rcm, msgId, arg1, arg2);
	}
}
