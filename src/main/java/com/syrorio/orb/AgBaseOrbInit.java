/*
 * Base ORB initializer whose initialize overloads do nothing and return true, and whose shutdown
 * does nothing; AgoOrbInit extends it.
 */
package com.syrorio.orb;

import com.syrorio.orb.api.AgiOrbInit;

import java.util.Properties;

public class AgBaseOrbInit implements AgiOrbInit {
	
	public AgBaseOrbInit() {
		super();
	}

	@Override
	public boolean initialize(Properties props) { return true; }

	@Override
	public boolean initialize(Properties props, int[] cipherSuites,	byte[] priKey, byte[][] serverCertChain, byte[][] CACertificates) { return true; }

	@Override
	public void shutdown() {}
	
}
