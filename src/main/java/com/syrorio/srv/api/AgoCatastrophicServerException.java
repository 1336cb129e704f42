package com.syrorio.srv.api;

/**
 * A server failure that the current request cannot recover from.
 */
public class AgoCatastrophicServerException extends RuntimeException
{
  public AgoCatastrophicServerException (String msg)
  {
    super(msg);
  }
}
