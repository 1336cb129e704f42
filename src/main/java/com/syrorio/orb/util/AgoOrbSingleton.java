package com.syrorio.orb.util;

import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.util.AgCipherSuitesSingleton;

import java.util.Map;

import org.omg.CORBA.ORB;
import org.omg.CORBA.ORBPackage.InvalidName;

/**
 * The process's one ORB. The server's ORB platform hands it in (initializeOrb); a client that
 * asks for it first gets an ORB made with the default settings.
 */
public class AgoOrbSingleton
{
	private static final AgoOrbSingleton g_singleton = new AgoOrbSingleton();

	private ORB      m_orb;
	private String   m_host;
	private int      m_nameServicePort;
	private int      m_debug;
	private Map      m_realmMap;
	private String   m_user;

	private AgoOrbSingleton()
	{
	}

	public static AgoOrbSingleton getOrbSingleton()
	{
		return g_singleton;
	}

	public synchronized void initializeOrb(ORB orb, String host, int nameServicePort)
	{
		m_orb = orb;
		m_host = host;
		m_nameServicePort = nameServicePort;
		if (m_debug > 0)
			System.out.println("AgoOrbSingleton: ORB " + orb + " on " + host + ", name service port " + nameServicePort);
	}

	public synchronized ORB getOrb()
	{
		if (m_orb == null)
			m_orb = ORB.init((String[]) null, null);
		return m_orb;
	}

	public void setDebug(int debug)
	{
		m_debug = debug;
	}

	/** The corbaname URL of a name (or, for a null name, of the root context) on a name service. */
	public String getCorbanameUrl(String host, int port, String name)
	{
		if (host == null)
			host = m_host;
		if (port <= 0)
			port = m_nameServicePort;
		String url = "corbaname:iiop:" + host + ":" + port;
		return name == null ? url : url + "#" + name;
	}

	/** The ORB's view of the caller of the current request. */
	public SecurityCurrent getSecurityCurrent()
	{
		try {
			return (SecurityCurrent) getOrb().resolve_initial_references("SecurityCurrent");
		} catch (InvalidName ex) {
			throw new com.syrorio.jbroker.api.security.SecurityException(ex.toString());
		}
	}

	public CipherSuite[] buildCipherSuites(int[] suiteIDs) throws AgoException
	{
		return AgCipherSuitesSingleton.getCipherSuitesSingleton().buildCipherSuites(suiteIDs);
	}

	/**
	 * Sets up the server's SSL endpoint. The served ORB that this build runs on has no SSL
	 * transport, so a server that asks for cipher suites is told so.
	 */
	public void initializeSSLForServer(int[] cipherSuites, byte[] priKey, byte[][] serverCertChain, byte[][] caCertificates)
	{
		if (cipherSuites != null && cipherSuites.length > 0)
			System.out.println("AgoOrbSingleton: the ORB has no SSL transport; IIOP stays plain.");
	}

	/** The map from local security realms to CSIv2 realms, as the server gives it. */
	public void setLocalToCsiv2RealmMap(Map realmMap)
	{
		m_realmMap = realmMap;
	}

	/**
	 * Records the user that logged in to the server. The served ORB carries no CSIv2 credentials,
	 * so requests reach the server without them.
	 */
	public synchronized void userLoggedIn(String user, String password, boolean isServer)
	{
		m_user = user;
	}

	public synchronized void userLoggedOut(boolean isServer)
	{
		m_user = null;
	}

	public synchronized void shutdown(boolean waitForCompletion)
	{
		if (m_orb != null) {
			m_orb.shutdown(waitForCompletion);
			m_orb = null;
		}
	}
}
