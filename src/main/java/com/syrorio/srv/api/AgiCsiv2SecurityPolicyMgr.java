/*
 * Declares storage and lookup of security policies under untyped keys, two realm maps running in
 * opposite directions, and a source of secure ports.
 */
package com.syrorio.srv.api;

import java.util.Map;

public abstract interface AgiCsiv2SecurityPolicyMgr
{

	public abstract void addSecurityPolicy(Object paramObject1, Object paramObject2);

	public abstract Map getCsiv2ToLocalRealmMap();

	public abstract Map getLocalToCsiv2RealmMap();

	public abstract int getNextSecurePort();

	public abstract Object getSecurityPolicy(Object paramObject);

}
