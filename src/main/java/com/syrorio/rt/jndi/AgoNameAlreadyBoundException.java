/*
 * Exception subtype for a name that is already bound; each constructor only passes its arguments
 * through to the matching AgoNameSpaceException constructor.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * An AgoNameSpaceException signalling that a name is already bound.
 */
public class AgoNameAlreadyBoundException extends AgoNameSpaceException
{
  public AgoNameAlreadyBoundException()
  {}
  /**
   * Resource-based form; the cause and both message arguments are null.
   */
  public AgoNameAlreadyBoundException(AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }
  public AgoNameAlreadyBoundException(String reason)
  {
    super(reason);
  }
  public AgoNameAlreadyBoundException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
  {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }
  public AgoNameAlreadyBoundException(Throwable parent, String message)
  {
    super(parent, message);
  }
}
