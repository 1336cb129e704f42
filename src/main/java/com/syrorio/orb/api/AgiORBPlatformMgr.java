/*
 * Looks up the ORB services for a named platform: the getters return its activation, init, query
 * or whole platform object, or throw OrbNotSupportedException. isSupportedPlatform lets a caller
 * test a name first.
 */
package com.syrorio.orb.api;

import com.syrorio.rt.util.MetaData;

public interface AgiORBPlatformMgr {

  public abstract AgiOrbActivation getOrbActivation(String platformName)
      throws OrbNotSupportedException;

  public abstract AgiOrbInit getOrbInit(String platformName)
      throws OrbNotSupportedException;

  public abstract AgiOrbQuery getOrbQuery(String platformName)
      throws OrbNotSupportedException;

  public abstract AgiOrbPlatform getPlatform(String platformName)
      throws OrbNotSupportedException;

  public abstract MetaData getPlatformMeta();

  public abstract boolean isSupportedPlatform(String platformName);
}
