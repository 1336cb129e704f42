/*
 * Exception raised for access-rights violations. It adds no state; each constructor forwards to
 * AmbryException, with either a message and optional cause or a resource-manager message id plus
 * two arguments.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AccessRightsViolation extends AmbryException {
  public AccessRightsViolation(){
    super();
  }

  public AccessRightsViolation(AgoRsrcMgr rsrcMgr, int msgid){
    this(null, rsrcMgr, msgid, null, null);
  }

  public AccessRightsViolation(String message){
    this(null, message);
  }

  public AccessRightsViolation(Throwable e, AgoRsrcMgr rsrcMgr, int msgid, String arg1, String arg2){
    super(e, rsrcMgr, msgid, arg1, arg2);
  }

  public AccessRightsViolation(Throwable parent, String message){
    super(parent, message);
  }
}
