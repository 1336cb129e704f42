package com.syrorio.rt.util;

/**
 * Subclass of AgoTransientSystemException, so handlers for transient failures also catch it.
 */
public class AgoDatabaseConnectException extends AgoTransientSystemException {


	 public AgoDatabaseConnectException() {
		// Constructs the exception with no detail message.
		super(null);
	 }

	 /**
	  * Constructs an AgoDatabaseConnectException with the specified detail message.
	  *
	  * @param    msg    the detail message.
	  */
    public AgoDatabaseConnectException(String msg) {
		super(msg);
    }

	/**
	 * @param	parent	  Context-specific nested exception
	 * @param	rsrcMgr	  The owning resource manager
	 * @param	msgID	  The message identifier
	 */
	public AgoDatabaseConnectException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgID) {
        super(parent, rsrcMgr, msgID, null, null);
	}

	/**
	 * @param	parent	  Context-specific nested exception
	 * @param	rsrcMgr	  The owning resource manager
	 * @param	msgID	  The message identifier
	 * @param	arg1	  The first context argument
	 * @param	arg2	  The second context argument
	 */
	public AgoDatabaseConnectException(Throwable parent, AgoRsrcMgr rsrcMgr, int msgID,
			String arg1, String arg2) {
        super(parent, rsrcMgr, msgID, arg1, arg2);
	}


}
