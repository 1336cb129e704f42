package com.syrorio.rts.acl;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;

/**
 * Adds no state of its own. Each constructor hands its arguments unchanged to the matching
 * AgoSecurityException constructor.
 */
public class AgoComplexAclException extends AgoSecurityException
{
	/**
	   Construct an exception object using the given string 
	*/
	public AgoComplexAclException(String message)
	{
		super(message);
	}

	/**
	   Construct an exception using the message ID, message arguments, 
	   and an optional parent exception.
	*/
	public AgoComplexAclException(Throwable parent,
								  AgoRsrcMgr resourceBundle,
								  int messageID,
								  String arg1,
								  String arg2)
	{
		// parent may be null, since the comment above calls it optional.
		super(parent, resourceBundle, messageID, arg1, arg2);
	}

}
