/*
 * An unrecoverable system exception for bean introspection, holding a cause, a resource manager
 * and a message ID; the shorter constructor passes null for both message arguments.
 */
package com.syrorio.des.impl.bean;

import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

public class AgoBeanIntrospectionException extends AgoUnrecoverableSystemException {

    public AgoBeanIntrospectionException(Throwable parent, AgoRsrcMgr mgr, int msgID) {
        super(parent, mgr, msgID, null, null);
    }
    
    public AgoBeanIntrospectionException(Throwable parent, AgoRsrcMgr mgr, int msgID, String arg1, String arg2) {
        super(parent, mgr, msgID, arg1, arg2);
    }

}
