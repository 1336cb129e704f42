package com.syrorio.srv.api;

/**
 * Signals a communications error with the cache manager.
 */
public class AgoCacheMgrCommException extends AgoCatastrophicServerException 
{
  public AgoCacheMgrCommException (Exception x)
  {
    // Only the message text reaches the superclass, and x itself is not passed on. A null x throws
    // NullPointerException here.
    super(x.getMessage());
  }
  
  public AgoCacheMgrCommException (String msg)
  {
    super(msg);
  }
}
