/*
 * Base of the name-space exception types here; every constructor forwards to the matching
 * AgoException constructor, so callers can catch this one type for any of the subtypes.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * A generic exception used by jndi methods.
 */
public class AgoNameSpaceException extends AgoException
{
  public AgoNameSpaceException()
  {}
  /**
   * No cause and null message arguments.
   */
  public AgoNameSpaceException(AgoRsrcMgr rsrcMgr, int msgid) {
    this(null, rsrcMgr, msgid, null, null);
  }
  public AgoNameSpaceException(String reason)
  {
    super(reason);
  }
  public AgoNameSpaceException(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2)
  {
    super(e, rsrcMgr, msgid, arg1, arg2);
  }
  public AgoNameSpaceException(Throwable parent, String message)
  {
    super(parent, message);
  }

}
