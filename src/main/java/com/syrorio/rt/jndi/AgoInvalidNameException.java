/*
 * Exception subtype that sets invalid names apart from other name-space errors; every constructor
 * forwards its arguments unchanged to the matching AgoNameSpaceException constructor.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * An AgoNameSpaceException signalling an invalid name.
 */
public class AgoInvalidNameException extends AgoNameSpaceException
{
  public AgoInvalidNameException()
   {}
  /**
   * Resource-based form with no cause and no message arguments.
   */
  public AgoInvalidNameException(AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }
  public AgoInvalidNameException(String reason)
  {
    super(reason);
  }
  public AgoInvalidNameException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
  {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }
  public AgoInvalidNameException(Throwable parent, String message)
  {
    super(parent, message);
  }

}
