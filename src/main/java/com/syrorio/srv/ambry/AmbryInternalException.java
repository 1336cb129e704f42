/*
 * Exception subclass of AmbryException whose constructors only forward a message, a cause or a
 * resource message ID with two arguments.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryInternalException extends AmbryException {

  public AmbryInternalException () {
  }

  /**
   * Resource-message variant with no cause and no arguments; it delegates to the five-argument
   * constructor with nulls.
   */
  public AmbryInternalException (AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }

  public AmbryInternalException (String reason) {
    super(reason);
  }

  public AmbryInternalException (Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }

  public AmbryInternalException(Throwable parent, String message) {
    super(parent, message);
  }

}
