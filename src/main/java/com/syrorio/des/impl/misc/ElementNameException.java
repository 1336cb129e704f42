/*
 * Signals that an element name could not be built or resolved, with each constructor passing its
 * message, resource id or cause straight to AgoException.
 */
package com.syrorio.des.impl.misc;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

public class ElementNameException extends AgoException
{
	public ElementNameException () 
  {}

	public ElementNameException(AgoRsrcMgr rsrcMgr, int msgid)
	{
		super(rsrcMgr, msgid);
	}

	public ElementNameException(String message)
	{
		super(message);
	}

	/**
	 * Element name checks call this with a null parent, putting the element type or URL in arg1
	 * and null in arg2.
	 */
	public ElementNameException(Throwable parent, AgoRsrcMgr mgr, int msgID, String arg1, String arg2)
	{
		super(parent, mgr, msgID, arg1, arg2);
	}

	public ElementNameException(Throwable parent, String message)
	{
		super(parent, message);
	}

}
