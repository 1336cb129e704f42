package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

//
//Exception used to identify an invalid deployment plan.
//
public class AgoInvalidDeplPlanException extends AgoException {
	
	// Constructor
	public AgoInvalidDeplPlanException() {
		// This form carries no message.
		super();
	}
	
	// @param msgID Resource bundle ID of the message to be used.
	public AgoInvalidDeplPlanException(AgoRsrcMgr ic, int msgID) {
		super(ic, msgID);
	}

	// @param msg Message to be used by the exception.
	public AgoInvalidDeplPlanException(String msg) {
		super(msg);
	}
	
	// Constructor that wraps the specified exception
	// @param t A throwable object which represents an exception being
	// explicitly thrown.
	// @param msgID Resource bundle ID of the message to be used.
	public AgoInvalidDeplPlanException(Throwable t, AgoRsrcMgr ic, int msgID) {
		// Same as the five-argument form with both substitution values null.
		super(t, ic, msgID, null, null);
	}

	// Constructor that wraps the specified exception
	// @param t A throwable object which represents an exception being
	// explicitly thrown.
	// @param msgID Resource bundle ID of the message to be used.
	// @param subst1 First substitution value for the message.
	// @param subst2 Second substitution value for the message.
	public AgoInvalidDeplPlanException(Throwable t, AgoRsrcMgr ic, int msgID, String subst1, String subst2) {
		// subst1 and subst2 are passed to AgoException unchanged.
		super(t, ic, msgID, subst1, subst2);
	}
}
