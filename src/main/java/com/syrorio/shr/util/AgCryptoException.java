/*
 * Exception that carries a message plus an integer natCode, which is 0 when the constructor used
 * takes no code.
 */
package com.syrorio.shr.util;

import com.syrorio.rt.util.AgoException;

public class AgCryptoException extends AgoException
{
  public int natCode; // error code from native call

  AgCryptoException(String msg)
  {
    this(null, msg, 0);
  }

  AgCryptoException(String msg, int code)
  {
    this(null, msg, code);
  }

  AgCryptoException(Throwable t, String msg, int code)
  {
    super(msg);
    natCode = code;
  }
}
