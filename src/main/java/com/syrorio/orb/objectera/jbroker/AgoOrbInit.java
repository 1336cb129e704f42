/*
 * Initializes the jBroker ORB through one OrbLoader held in a static field, so every instance
 * loads and shuts down the same loader. The short initialize passes null for all security
 * material. The long one returns the loader's result and ignores the base call's result.
 */
package com.syrorio.orb.objectera.jbroker;

import com.syrorio.orb.AgBaseOrbInit;

import java.util.Properties;

public class AgoOrbInit extends AgBaseOrbInit {

	static final public String PROP_NAMESERVER       = "AgOrbInit.nameServer";
	/**
	 * OrbLoader.load reads this key; when it is absent, the loader starts the naming service.
	 */
	static final public String PROP_STARTNAMESERVER  = "AgOrbInit.startnameServer";
	static final public String PROP_CHECKNAMESERVER  = "AgOrbInit.checknameServer";
	static final public String PROP_HOSTNAME         = "AgOrbInit.hostName";

	static OrbLoader g_OrbLoader = new OrbLoader();                                 
    
	public boolean initialize(Properties props) {
		return initialize( props, null, null, null, null );
	}

	public boolean initialize( Properties props, int[] cipherSuites, byte[] priKey, byte[][] serverCertChain, byte[][] CACertificates ) {
		boolean rc = g_OrbLoader.load(props, cipherSuites, priKey, serverCertChain, CACertificates);
		super.initialize( props );
		return rc;
	}

    public void shutdown() {
    	g_OrbLoader.shutdown();
    }
}
