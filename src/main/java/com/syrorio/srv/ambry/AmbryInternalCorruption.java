/*
 * Exception type, an AmbryException, that AmbryInsertStatement raises when it cannot build its
 * INSERT SQL; each constructor only forwards its arguments to the superclass.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryInternalCorruption extends AmbryException {
  
  public AmbryInternalCorruption(String reason) {
    super(reason);
  }

  public AmbryInternalCorruption (Throwable e, AgoRsrcMgr rsrcMgr, int msgID, String p1, String p2) {
    super(e, rsrcMgr, msgID, p1, p2);
  }

  public AmbryInternalCorruption(Throwable e, String reason) {
    super(e, reason);
  }

}
