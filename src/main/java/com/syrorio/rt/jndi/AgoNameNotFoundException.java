/*
 * Exception subtype for a name that is not found; each constructor hands its arguments unchanged
 * to the matching AgoNameSpaceException constructor.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * An AgoNameSpaceException signalling that a name was not found.
 */
public class AgoNameNotFoundException extends AgoNameSpaceException
{
  public AgoNameNotFoundException()
  {}
  /**
   * Resource-based form with a null cause and null message arguments.
   */
  public AgoNameNotFoundException(AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }
  public AgoNameNotFoundException(String reason)
  {
    super(reason);
  }
  public AgoNameNotFoundException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
  {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }
  public AgoNameNotFoundException(Throwable parent, String message)
  {
    super(parent, message);
  }
}
