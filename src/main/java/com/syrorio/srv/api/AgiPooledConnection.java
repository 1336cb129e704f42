/*
 * Declares a pooled JDBC connection that is also a ConnectionEventListener, with an id, a
 * schema-version check and an initialized flag that can only be set.
 */
package com.syrorio.srv.api;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public abstract interface AgiPooledConnection extends PooledConnection, ConnectionEventListener{

  public long getId();

  public boolean isVersionInSynch(long schemaVersion);

  /** Return initialized state
  */
  public boolean isInitialized();
  
  /** Set connection initialized state
  */
  public void setInitialized();

}
