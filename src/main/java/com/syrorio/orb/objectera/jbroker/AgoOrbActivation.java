/*
 * Activation hooks for the jBroker platform; all four lifecycle methods ignore their MetaData and
 * do nothing.
 */
package com.syrorio.orb.objectera.jbroker;

import com.syrorio.orb.api.AgiOrbActivation;
import com.syrorio.rt.util.MetaData;

public class AgoOrbActivation implements AgiOrbActivation {

	public AgoOrbActivation() {
		super();
	}

	public void registerServer(MetaData props) {
	}

	public void shutdownServer(MetaData props) {
	}

	public void startServer(MetaData props) {
	}

	public void unregisterServer(MetaData props) {
	}
}
