/*
 * Carries an EJB validation error or warning through the application exception base. It is built
 * either from a resource manager and message key, with optional detail and description, or from
 * plain text.
 */
package com.syrorio.des.impl.ejbvalidator;

import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Thrown during the EJB validation process when an error or warning occurs.
 */
public class AgoEjbInvalidException
	extends AgoApplicationException
{

  public
  AgoEjbInvalidException(Throwable parent, AgoRsrcMgr ic, int key)
  {
    super(parent, ic, key, null, null);
  }

  public
  AgoEjbInvalidException(Throwable parent, AgoRsrcMgr ic, int key, String detail, String desc)
  {
    super(parent, ic, key, detail, desc);
  }
 
  public
  AgoEjbInvalidException(Throwable parent, String text)
  {
    super(parent, text);
  }
 
}
