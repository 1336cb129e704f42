/*
 * Server lifecycle actions for an ORB platform (register, start, shut down, unregister), each
 * driven by a MetaData argument.
 */
package com.syrorio.orb.api;

import com.syrorio.rt.util.MetaData;

public interface AgiOrbActivation {

	public abstract void registerServer(MetaData props);

	public abstract void shutdownServer(MetaData props);

	public abstract void startServer(MetaData props);

	public abstract void unregisterServer(MetaData props);

}
