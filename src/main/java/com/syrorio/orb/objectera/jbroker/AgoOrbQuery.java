/*
 * Fixed answers for the jBroker platform: the protocol name iiop, the stub archive name and a
 * version string.
 */
package com.syrorio.orb.objectera.jbroker;

import com.syrorio.orb.api.AgiOrbQuery;

public class AgoOrbQuery implements AgiOrbQuery {

	public AgoOrbQuery() {
		super();
	}

	public String getProtocolName() {
		return "iiop";
	}

	public String getStubClassFileName() {
		return "SilverServerObjectEra_Jbroker.zip";
	}

	public String getVersion() {
		return "ObjectEra JBroker 2.0";
	}
}
