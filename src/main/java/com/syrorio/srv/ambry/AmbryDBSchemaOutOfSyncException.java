/*
 * Subclass of AmbryException whose constructors pass their arguments straight to the superclass;
 * the resource-and-message-ID form passes a null cause and null parameters.
 */
package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgoRsrcMgr;

public class AmbryDBSchemaOutOfSyncException extends AmbryException
{

  public AmbryDBSchemaOutOfSyncException()
  {
    super();
  }


  public AmbryDBSchemaOutOfSyncException(String message)
  {
    super(message);
  }


  public AmbryDBSchemaOutOfSyncException(Throwable reason, String message)
  {
    super(reason, message);
  }


  public AmbryDBSchemaOutOfSyncException(AgoRsrcMgr resource, int msgId)
  {
    super(null, resource, msgId, null, null);
  }


  public AmbryDBSchemaOutOfSyncException(Throwable reason, AgoRsrcMgr resource, int msgId, String param1, String param2)
  {
    super(reason, resource, msgId, param1, param2);
  }

        
}
