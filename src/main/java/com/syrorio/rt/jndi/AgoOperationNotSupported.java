/*
 * Exception subtype for an unsupported operation; each constructor just forwards its arguments to
 * the matching AgoNameSpaceException constructor.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * An AgoNameSpaceException signalling an unsupported operation.
 */
public class AgoOperationNotSupported extends AgoNameSpaceException
{
  public AgoOperationNotSupported()
  {}
  /**
   * Resource-based form; cause and both message arguments are left null.
   */
  public AgoOperationNotSupported(AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }
  public AgoOperationNotSupported(String reason)
  {
    super(reason);
  }
  public AgoOperationNotSupported(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
  {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }
  public AgoOperationNotSupported(Throwable parent, String message)
  {
    super(parent, message);
  }
}
