/*
 * Table-operation error that carries either a resource message id with up to two arguments and an
 * optional cause, or a plain message; every constructor forwards to AmbryException.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * The table exception is used by the AmbryTable class to
 * communicate errors.
 */
public class AmbryTableException extends AmbryException {

    public AmbryTableException() {
    }

    public AmbryTableException(AgoRsrcMgr rsrcMgr, int msgid) {
        this(null, rsrcMgr, msgid, null, null);
    }

    public AmbryTableException(String message) {
        super(null, message);
    }

    public AmbryTableException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
        super(e, rsrcMgr, msgid, arg1, arg2);
    }

    public AmbryTableException(Throwable parent, String message) {
        super(parent, message);
    }
}
