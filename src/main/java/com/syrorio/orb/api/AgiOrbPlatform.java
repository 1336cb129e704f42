/*
 * Bundles one ORB platform: init receives the connection's platform metadata and properties, and
 * the getters hand out its activation, init, remote-object, query, metadata and property objects.
 */
package com.syrorio.orb.api;

import com.syrorio.rt.util.MetaData;

import java.util.Properties;

public interface AgiOrbPlatform {

  public abstract MetaData getMeta();

  public abstract AgiOrbActivation getOrbActivation();

  public abstract AgiOrbInit getOrbInit();

  public abstract AgiOrbPortableRemoteObject getOrbPortableRemoteObject();

  public abstract AgiOrbQuery getOrbQuery();

  public abstract Properties getProps();

  public abstract void init(MetaData connPlatformMeta, Properties connProps);
}
