/*
 * Starts and stops an ORB; the longer initialize also takes cipher suites, key and certificates
 * for SSL.
 */
package com.syrorio.orb.api;

import java.util.Properties;

public interface AgiOrbInit {

	public abstract boolean initialize(Properties props);
	public abstract boolean initialize(Properties props, int[] supportedCipherSuit, byte[] privateKey, byte[][] chain, byte[][] trusted );

	public abstract void shutdown();
}
