/*
 * Collects CSIv2 security settings for an IOR, either from a bean's deployment metadata or from
 * explicit server arguments, and turns them into ORB policy objects. Each constructor fills the
 * flags for transport protection, client authentication, TLS, cipher suites, realm and identity
 * assertion. getSecurityPolicy then builds a SecureTransportInfo and a ClientAuthInfo from those
 * flags, wraps them in a SecurityPolicyValue and asks the ORB for a policy. The cluster policy
 * field is shared state: getSecurityPolicy sets it from the caller, getSecureTransportInfo creates
 * one from host and port when it is null, and it is cleared again once transport info has been
 * built. equals and hashCode compare the configuration flags so objects with matching settings can
 * be matched.
 */
package com.syrorio.srv.ejb2.csiv2;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.cluster.ClusterPolicyValue;
import com.syrorio.jbroker.api.security.CSIv2.ClientAuthInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecureTransportInfo;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicyValue;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.jbroker.api.transport.TCPAddress;
import com.syrorio.jbroker.api.transport.TransportPolicyValue;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgiDumpable;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.shr.util.AgCipherSuitesSingleton;
import com.syrorio.srv.api.AgiCsiv2Info;
import com.syrorio.srv.api.AgiHttpd;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import javax.ejb.EJBException;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.PolicyError;

/**
 * Transient object used when creating an IOR.
 */
public class AgoCsiv2Info implements
  AgiCsiv2Info,
  AgiDumpable,
  Serializable
{
  /**
   * Maps deployment realm names to CSIv2 realm names; may be null, in which case mapRealmName
   * returns names unchanged.
   */
  private Map     m_realmMap;
  /**
   * Stays false only in the first constructor when there is no IORSecurityConfig and the bean
   * security version is 2; dump then prints nothing but this flag.
   */
  private boolean m_hasSecurityConfig;
  private boolean m_protectionOptional;
  private boolean m_authenticateClient;
  /**
   * Can remain null in that same no-config case, which is why dump and hashCode check for null
   * before using it.
   */
  private CipherSuite m_suites[];
  private boolean m_tls;
  private String  m_clientAuthMethod;
  private String  m_realm;
  private boolean m_clientAuthOptional;
  private boolean m_enableIdentityAssertion;
  /**
   * True when all four transport settings are "none"; getSecureTransportInfo then returns null, so
   * no transport mechanism ends up in the policy.
   */
  private boolean m_nullTransportMechanism;
  private boolean m_isRecoverableBean;
  /**
   * Read and written by getClusterPolicy, getSecureTransportInfo and getSecurityPolicy, so its
   * value depends on which of them ran last.
   */
  private ClusterPolicy    m_clusterPolicy;
  private TransportPolicyValue  m_transportPolicyValue;
    
  public static final String g_defaultRealm = "default";

  /**
   * Construct an Csiv2Info object.
   * 
   * @param server         the server.
   * @param current        the security current.
   * @param deploymentInfo the {@link MetaData} for this CSIv2 info.
   * @param realmMap       the security realm {@link java.util.Map}.
   */
  public AgoCsiv2Info(AgiHttpd server, SecurityCurrent current, MetaData deploymentInfo, Map realmMap)
  {
    // The realm map is stored first because initializeClientAuthInfo, called below, uses it
    // through mapRealmName.
    m_realmMap = realmMap;
    
    m_hasSecurityConfig = false;
    
    // Look for the IORSecurityConfig element; produces null if not found
    MetaData iorSecurityConfig = deploymentInfo.findChild("IORSecurityConfig", null, null);
    // Transport settings are read first, then client authentication, then identity assertion; each
    // reader looks up its own child element under this config.
    if (iorSecurityConfig != null)
    {
      initializeSecureTransportInfo(iorSecurityConfig, deploymentInfo);
      initializeClientAuthInfo(iorSecurityConfig);
      initializeIdentityAssertion(iorSecurityConfig);
      m_hasSecurityConfig = true;
    }
    else
    {
      // No security element; use bean version to determine
      // the security settings.
      int beanVersion = deploymentInfo.getIntValue("EJBBeanSecVersion", 2);
      // The version defaults to 2 when absent, so a bean with neither a config element nor a
      // version attribute keeps every flag false, m_suites null and hasSecurityConfig false.
      if (beanVersion != 2)
      {
        // Older bean - make sure we can talk to the bean
        // using CSIv2 support.
        m_suites = QualityOfProtection.NO_PROTECTION.getCipherSuites();
        m_hasSecurityConfig = true;
        m_protectionOptional = true;
        m_authenticateClient = false;
        m_tls = false;
        m_clientAuthMethod = "username_password";
        // Client authentication is optional here unless the server itself requires it.
        m_clientAuthOptional = !server.getClientReqAuth();
        m_enableIdentityAssertion = false;
        m_realm = g_defaultRealm;
        m_nullTransportMechanism = false;
      }
    }
    
    // Read on every path, whether or not a security config exists; it decides whether the
    // no-argument getClusterPolicy returns the stored policy.
    m_isRecoverableBean = deploymentInfo.getBooleanValue("RecoverableBean", false);
  }
  
  /**
   * Construct an Csiv2Info object.
   * 
   * @param server        the server.
   * @param current       the security current.
   * @param cipherSuites  the cipher suites to use.
   * @param reqAuth       if <code>true</code>, client authentication is required.
   */
  public AgoCsiv2Info(AgiHttpd server, SecurityCurrent current, 
                      CipherSuite[] cipherSuites, boolean reqAuth)
  {
    // The realm map comes from the server's security policy manager rather than from the caller.
    m_realmMap = server.getSecurityPolicyMgr().getLocalToCsiv2RealmMap();
    
    m_hasSecurityConfig = true;
    // Protection is required, yet client certificate authentication and TLS stay off; only the
    // given suites and username/password authentication are configured.
    m_protectionOptional = false;
    m_authenticateClient = false;
    m_tls = false;
    m_suites = cipherSuites;
    m_clientAuthMethod = "username_password";
    m_clientAuthOptional = !reqAuth;
    m_enableIdentityAssertion = false;
    m_realm = "default";
    m_nullTransportMechanism = false;
    m_isRecoverableBean = false;
  }  

  /**
   * Construct an Csiv2Info object.
   * 
   * @param server        the server.
   * @param current       the security current.
   * @param cipherSuites  the cipher suites to use.
   * @param reqAuth       if <code>true</code>, client authentication is required.
   * @param reqSSL        if <code>true</code>, SSL is required.
   */
  public AgoCsiv2Info(AgiHttpd server, SecurityCurrent current, 
                      CipherSuite[] cipherSuites, boolean reqAuth, boolean reqSSL)
  {
    m_realmMap = server.getSecurityPolicyMgr().getLocalToCsiv2RealmMap();
    
    m_hasSecurityConfig = true;
    // Differs from the four-argument constructor only here: reqSSL false makes transport
    // protection optional.
    m_protectionOptional = !reqSSL;
    m_authenticateClient = false;
    m_tls = false;
    m_suites = cipherSuites;
    m_clientAuthMethod = "username_password";
    m_clientAuthOptional = !reqAuth;
    m_enableIdentityAssertion = false;
    m_realm = "default";
    m_nullTransportMechanism = false;
    m_isRecoverableBean = false;
  }
  
  /**
   * Puts the three settings into a SecurityPolicyValue inside a CORBA Any and asks the ORB for a
   * policy of the numeric type used below; the cast relies on the ORB returning a SecurityPolicy
   * for that type.
   */
  private SecurityPolicy createSecurityPolicy(SecureTransportInfo secureTransportInfo,
                                              ClientAuthInfo      clientAuthInfo,
                                              boolean             supportsIdAssertion)
    throws com.syrorio.jbroker.api.security.SecurityException
  {
    ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();
    
    // Create an Any value type for the policy value.
    Any any = orb.create_any();
    
    // Pass the security settings as a valuetype.
    any.insert_Value(new SecurityPolicyValue(secureTransportInfo,
      clientAuthInfo,
      supportsIdAssertion));
    
    // And finally, create the security policy.
    try
    {
      return (SecurityPolicy)orb.create_policy(
        1245839361, any);
    }
    catch (PolicyError er)
    {
      // Before rethrowing, prints the stack trace and the current settings to standard output and
      // traces the error, so callers see only a SecurityException carrying the same message.
      er.printStackTrace();
      dump(System.out);
      AgoEJB2Debug.traceException(er);
      throw new com.syrorio.jbroker.api.security.SecurityException(er.getMessage());
    }
  }
  
  /**
   * @see AgiDumpable#dump(PrintStream)
   */
  public void dump(PrintStream out)
  {
    out.println("  hasSecurityConfig: " + m_hasSecurityConfig);
    if (m_hasSecurityConfig)
    {
      out.println("  nullTransportMechanism: " + m_nullTransportMechanism);
      out.println("  protectionOptional: " + m_protectionOptional);
      out.println("  authenticateClient: " + m_authenticateClient);
      out.println("  tls: " + m_tls);
      out.println("  enableIdentityAssertion: " + m_enableIdentityAssertion);
      out.println("  clientAuthMethod: " + m_clientAuthMethod);
      out.println("  clientAuthOptional: " + m_clientAuthOptional);
      out.println("  recoverableBean: " + m_isRecoverableBean);
      out.println("  realm: " + m_realm);
      if (m_suites != null)
      {
        out.println("  cipher suites: ");
        for (int i = 0; i < m_suites.length; i++)
        {
          out.println("    " + m_suites[i]);
        }
      }
      
      // Printing the hash code ties the dump to the equals and hashCode matching.
      out.println("  hashcode: " + hashCode());
    }
  }
  
  /**
   * This method compares the Csiv2Info objects for an exact match.
   * 
   * @param obj the object which contains the Csiv2Info configuration
   *            to be compared against this object.
   * @return <code>true</code> if the objects are equal; <code>false</code>
   *         if they are not.
   */
  public boolean equals(Object obj)
  {
    // instanceof is false for null, so a null argument returns false.
    if (!(obj instanceof AgoCsiv2Info))
    {
      return false;
    }
    
    AgoCsiv2Info other = (AgoCsiv2Info)obj;
    
    // Booleans compare directly, the realm compares null-safely and the suite arrays compare
    // element by element; m_clientAuthMethod, m_nullTransportMechanism, the realm map and the
    // cluster policy are not compared.
    return other.m_hasSecurityConfig == m_hasSecurityConfig &&
           other.m_protectionOptional == m_protectionOptional &&
           other.m_authenticateClient == m_authenticateClient &&
           other.m_tls == m_tls && 
           other.m_enableIdentityAssertion == m_enableIdentityAssertion &&
           other.m_clientAuthOptional == m_clientAuthOptional &&
           (other.m_realm == null ? m_realm == null : other.m_realm.equals(m_realm)) && 
           other.m_isRecoverableBean == m_isRecoverableBean &&
           Arrays.equals(other.m_suites, m_suites);
  }

  public ClientAuthInfo getClientAuthInfo()
    throws com.syrorio.jbroker.api.security.SecurityException
  {
    // A case-insensitive "none" means there is no authentication layer, and null is returned; any
    // other value, including null, yields a ClientAuthInfo built from the realm and the optional
    // flag.
    if ("none".equalsIgnoreCase(m_clientAuthMethod))
    {
      return null;
    }
    
    return new ClientAuthInfo(m_realm, m_clientAuthOptional);
  }
  
  public ClusterPolicy getClusterPolicy()
  {
    // Only recoverable beans expose the stored policy; for any other bean this returns null even
    // when a policy is stored.
    if (!m_isRecoverableBean)
    {
      return null;
    }
    
    return m_clusterPolicy;
  }
  
  public ClusterPolicy getClusterPolicy(ClusterPolicyValue cpv)
  {
    ClusterPolicy        policy = null;
    ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();
    
    // Create an Any value type for the policy value.
    Any any = orb.create_any();
    
    // Pass the cluster policy value as a valuetype.
    any.insert_Value(cpv);
    
    // And finally, create the cluster policy.
    try
    {
      policy = (ClusterPolicy)orb.create_policy(
        1245839363, any);
    }
    catch (PolicyError e)
    {
      // A PolicyError is swallowed here, so the stored policy becomes null instead of an exception
      // reaching the caller.
      policy = null;
    }

    // The result is stored even when null and then returned through the no-argument getter, so
    // non-recoverable beans get null back.
    m_clusterPolicy = policy;
    return getClusterPolicy();
  }
  
  public boolean getEnableIdentityAssertion()
  {
    return m_enableIdentityAssertion;
  }

  public SecureTransportInfo getSecureTransportInfo(String host, int port)
    throws com.syrorio.jbroker.api.security.SecurityException
  {
    // When no cluster policy has been supplied, one is built from the given host and port and
    // stored, so later calls reuse it until getSecurityPolicy clears or replaces it.
    if (m_clusterPolicy == null)
    {
      ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();
      
      // Create an Any value type for the policy value.
      Any any = orb.create_any();
      
      // Pass the cluster address as a valuetype.
      any.insert_Value(new ClusterPolicyValue(new TCPAddress(host, port), null, 3));

      // And finally, create the cluster policy.
      try
      {
        m_clusterPolicy = (ClusterPolicy)orb.create_policy(
          1245839363, any);
      }
      catch (PolicyError er)
      {
        AgoEJB2Debug.traceException(er);
        throw new com.syrorio.jbroker.api.security.SecurityException(er.getMessage());
      }
    }
    
    // Checked after the cluster policy step, so even a null transport mechanism leaves a cluster
    // policy stored.
    if (m_nullTransportMechanism)
    {
      return null;
    }
    
    // Reads m_clusterPolicy.value(), which is why the cluster policy must be set before this
    // point.
    return new SecureTransportInfo(new QualityOfProtection(m_suites), 
      m_clusterPolicy.value(),
      m_protectionOptional,
      m_authenticateClient,
      m_tls);
  }
  
  public SecurityPolicy getSecurityPolicy(String host, int securePort, Object clusterPolicy)
    throws com.syrorio.jbroker.api.security.SecurityException
  {
    // The caller's policy replaces the stored one; a null argument makes getSecureTransportInfo
    // build one from host and securePort.
    m_clusterPolicy = (ClusterPolicy)clusterPolicy;
    SecureTransportInfo secTransInfo = getSecureTransportInfo(host, securePort);
    // The field is cleared only after transport info has been built, since that step reads it;
    // with a null transport mechanism the policy stays stored.
    if (secTransInfo != null)
    {
      m_clusterPolicy = null;
    }
    
    // And finally, create the security policy.
    return createSecurityPolicy(secTransInfo, getClientAuthInfo(), getEnableIdentityAssertion());
  }

  public boolean hasSecureTransportInfo()
  {
    return !m_nullTransportMechanism;
  }
  
  public boolean hasSecurityConfig()
  {
    return m_hasSecurityConfig;
  }
  
  /**
   * Adds the element hash codes and skips null elements, so the result does not depend on order
   * and can wrap on overflow; callers must pass a non-null array.
   */
  private static int hashArray(Object theArray[])
  {
    int hashCd = 0;
    for (int i = 0; i < theArray.length; i++)
    {
      if (theArray[i] != null)
      {
        hashCd += theArray[i].hashCode();
      }
    }
    return hashCd;
  }
   
  /**
   * @see Object#hashCode()
   */
  public int hashCode()
  {
    // XOR of the seven flags gives true when an odd number of them are set: all false gives 1231,
    // exactly one true gives 1237.
    boolean xor = (m_hasSecurityConfig ^ m_protectionOptional ^ m_authenticateClient ^ 
             m_tls ^ m_enableIdentityAssertion ^ m_clientAuthOptional ^ m_isRecoverableBean);
    
    int hash = (xor ? 1237 : 1231);
    
    // The realm and suites are folded in only when non-null; every field used here is also
    // compared in equals, and arrays equal under Arrays.equals give the same sum.
    if (m_realm != null)
    {
      hash ^= m_realm.hashCode();
    }
    
    if (m_suites != null)
    {
      hash ^= hashArray(m_suites);
    }
    
    return hash;
  }
  
  private void initializeClientAuthInfo(MetaData iorSecurityConfig)
  {
    MetaData asContext = iorSecurityConfig.findChild("ASContext", null, null);
    
    // Without an AuthMethod value, getClientAuthInfo later returns null; without a Realm value,
    // the default realm name is used before mapping.
    m_clientAuthMethod = asContext.getStringValue("AuthMethod", "none");
    String realm = asContext.getStringValue("Realm", g_defaultRealm);
    m_realm = mapRealmName(realm);
    
    // A missing Required value means client authentication is optional.
    m_clientAuthOptional = !asContext.getBooleanValue("Required", false);
  }
  
  private void initializeIdentityAssertion(MetaData iorSecurityConfig)
  {
    m_enableIdentityAssertion = false;
    
    MetaData sasContext = iorSecurityConfig.findChild("SASContext", null, null);
    String propagate = sasContext.getStringValue("CallerPropagation", "none");
    
    // Any value other than "none", compared case-insensitively, turns identity assertion on.
    if (!propagate.equalsIgnoreCase("none"))
    {
      m_enableIdentityAssertion = true;
    }
  }
  
  private void initializeSecureTransportInfo(MetaData iorSecurityConfig, 
                                             MetaData deploymentInfo)
  {
    MetaData transportConfig = iorSecurityConfig.findChild("TransportConfig", null, null);
    
    String integrity = transportConfig.getStringValue("Integrity", "none");
    String confidentiality = transportConfig.getStringValue("Confidentiality", "none");
    String trustInClient = transportConfig.getStringValue("EstablishTrustInClient", "none");
    String trustInServer = transportConfig.getStringValue("EstablishTrustInServer", "none");
    
    // Defaults stand for the all-"none" case and for the case where only EstablishTrustInServer is
    // set, since neither branch below changes them.
    m_protectionOptional = true;
    m_authenticateClient = false;
    m_tls = false;
    m_suites = QualityOfProtection.NO_PROTECTION.getCipherSuites();
    
    if (integrity.equalsIgnoreCase("none") &&
        confidentiality.equalsIgnoreCase("none") &&
        trustInClient.equalsIgnoreCase("none") &&
        trustInServer.equalsIgnoreCase("none"))
    {
      m_nullTransportMechanism = true;
    }
    else
    if (!integrity.equalsIgnoreCase("none")      ||
        !confidentiality.equalsIgnoreCase("none")||
        !trustInClient.equalsIgnoreCase("none"))
    {
      // Reached when integrity, confidentiality or trust in client is not "none"; any one of them
      // being "required" makes protection mandatory, while "supported", for example, leaves it
      // optional but still enables TLS.
      if (integrity.equalsIgnoreCase("required")        ||
          confidentiality.equalsIgnoreCase("required")  ||
          trustInClient.equalsIgnoreCase("required"))
      {
        m_protectionOptional = false;
      }
      
      m_authenticateClient = trustInClient.equalsIgnoreCase("required");
    
      try
      {
        // Confidentiality takes precedence: when both it and integrity are set, only the
        // confidentiality suites are used.
        if (!confidentiality.equalsIgnoreCase("none"))
        {
          int suites[] = 
            deploymentInfo.getIntArrayValue("EJBConfidentialityCipherSuites");
          // Configured suite numbers are turned into CipherSuite objects by the shared singleton;
          // without them the QualityOfProtection defaults for that level are used.
          if (suites != null)
          {
            AgCipherSuitesSingleton csSingleton =
              AgCipherSuitesSingleton.getCipherSuitesSingleton();
            m_suites = csSingleton.buildCipherSuites(suites);
          }
          else
          {
            m_suites = QualityOfProtection.CONFIDENTIALITY.getCipherSuites();
          }
        }
        else
        if (!integrity.equalsIgnoreCase("none"))
        {
          int suites[] = 
            deploymentInfo.getIntArrayValue("EJBIntegrityCipherSuites");
          if (suites != null)
          {
            AgCipherSuitesSingleton csSingleton =
              AgCipherSuitesSingleton.getCipherSuitesSingleton();
            m_suites = csSingleton.buildCipherSuites(suites);
          }
          else
          {
            m_suites = QualityOfProtection.INTEGRITY.getCipherSuites();
          }
        }
      }
      catch (AgoException ex)
      {
        // Wrapped in the unchecked EJBException, so a suite-building failure escapes the
        // constructor.
        throw new EJBException(ex);
      }
      
      // TLS is set even when only trust in client is configured, in which case the suites remain
      // the no-protection set.
      m_tls = true;
    }    
  }
  
  private String mapRealmName(String realm)
  {
    String mappedRealm = null;
    // Returns the mapped name when the map has a non-null entry for it; a null map, a missing key
    // or a null value returns the name unchanged.
    if (m_realmMap != null &&
        (mappedRealm = (String)m_realmMap.get(realm)) != null)
    {
      return mappedRealm;
    }
    else
    {
      return realm;
    }
  }
}
