package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Exception used to signal that the command line usage is not correct, either at the
 * argument or command line level.
 */
public class AgoUsageException extends AgoException {
	
	/**
	 * Constructor that passes a null message 
	 */
	public AgoUsageException() {
		// This form carries no message. setArguments throws it when the "?" switch is given.
		super();
	}
	
	/**
	 * Constructor that takes its message from a resource bundle
	 * @param ic Resource bundle to address message.
	 * @param msgID Resource bundle ID of the message to be used.
	 */
	public AgoUsageException(AgoRsrcMgr ic, int msgID) {
		super(ic, msgID);
	}

	/**
	 * Constructor that passes a message directly to the Exception Output text (no resource bundle reference) 
	 * @param msg Message to be used by the exception.
	 */
	public AgoUsageException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructor that wraps the specified exception
	 * @param t A throwable object which represents an exception being
	 * explicitly thrown.
	 */
	public AgoUsageException(Throwable t, AgoRsrcMgr ic, int msgID) {
		// Same as the five-argument form with both substitution values null.
		super(t, ic, msgID, null, null);
	}

	/**
	 * Constructor that wraps the specified exception
	 * @param t A throwable object which represents an exception being
	 * explicitly thrown.
	 * @param subst1 First substitution value for the message.
	 * @param subst2 Second substitution value for the message.
	 */
	public AgoUsageException(Throwable t, AgoRsrcMgr ic, int msgID, String subst1, String subst2) {
		// subst1 and subst2 are passed to AgoException unchanged.
		super(t, ic, msgID, subst1, subst2);
	}
}
