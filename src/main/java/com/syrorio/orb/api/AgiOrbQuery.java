/*
 * Describes an ORB platform by protocol name, version and stub archive name.
 */
package com.syrorio.orb.api;

public interface AgiOrbQuery {

	public abstract String getProtocolName();

	public abstract String getStubClassFileName();

	public abstract String getVersion();
}
