package com.syrorio.rt.util;

/**
 * Sets up the JNDI name space of a client from its command line and settings.
 */
public interface AgiNameSpaceInitializer {
	void initialize(String[] cmdLineArgs) throws Exception;
}
