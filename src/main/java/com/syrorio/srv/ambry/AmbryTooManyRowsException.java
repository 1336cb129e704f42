/*
 * Subclass of AmbryException whose constructors hand their arguments straight to the matching
 * superclass constructor.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryTooManyRowsException extends AmbryException {

    public AmbryTooManyRowsException() {
    }

    public AmbryTooManyRowsException(AgoRsrcMgr rsrcMgr, int msgid) {
        // Delegates with a null nested throwable and null for both message arguments.
        this(null, rsrcMgr, msgid, null, null);
    }

    public AmbryTooManyRowsException(String s) {
	super(s);
    }

    public AmbryTooManyRowsException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
	super(e, rsrcMgr, msgid, arg1, arg2);
    }

    public AmbryTooManyRowsException(Throwable nested, String explanation) {
	super(nested, explanation);
    }
}
