/*
 * Exception subclass of AmbryException whose constructors only forward a message, a cause or a
 * resource message ID with two arguments.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryInvalidDataSet extends AmbryException {
  public AmbryInvalidDataSet () {
  }

  /**
   * Resource-message variant with no cause and no arguments; it delegates to the five-argument
   * constructor with nulls.
   */
  public AmbryInvalidDataSet (AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }

  public AmbryInvalidDataSet (String reason) {
    super(reason);
  }

  public AmbryInvalidDataSet (Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2) {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }

  public AmbryInvalidDataSet(Throwable parent, String message) {
    super(parent, message);
  }

}
