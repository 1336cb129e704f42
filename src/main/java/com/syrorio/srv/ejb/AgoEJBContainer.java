/*
 * Hosts EJB homes for one database: addHomeObject gives each home its own transient POA under the
 * ORB's root POA, activates a tie servant for it, binds the resulting reference in JNDI and lists
 * it, and removeHomeObject and shutdown reverse those steps. Container-wide counters and per-jar
 * counters track how many homes were created, removed and are active. A table maps each JTA
 * transaction to a context registered as that transaction's synchronization; getTransactionContext
 * looks it up and removeTransaction drops it. The naming context is a static field shared by every
 * container instance and is built on the first add or remove, so getInitialContext returns null
 * before then.
 */
package com.syrorio.srv.ejb;

import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbContainerStats;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.trans.AgoTransactionContext;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.rmi.CORBA.Tie;
import javax.transaction.Transaction;

import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAOperations;
import org.omg.PortableServer.Servant;

public class AgoEJBContainer
  implements AgiEJBContainer {
  protected AgiHttpd                 m_server;
  protected AgiDatabase			 m_database;
  protected AgUserManager            m_userManager;
  protected String	                 m_name;
  /**
   * Homes in the order they were added; shutdown always removes the one at index 0.
   */
  protected Vector                   m_homes;
  protected boolean                  m_enabled;
  /**
   * Maps each Transaction to the AgoTransactionContext made for it; an entry stays until
   * removeTransaction is called for that transaction.
   */
  protected Hashtable                m_transactions;
  protected AgoStatistics            m_stats;
  protected Hashtable                m_jarStats; // each entry is an AgoStatistics
                                                 // that holds stats for all homes
                                                 // that have been deployed from a 
                                                 // specific EJB Jar

  protected Current                  m_current;
  /**
   * Resolved on the first addHomeObject and reused afterwards; removeHomeObject compares a home's
   * POA with it.
   */
  protected POA                      m_rootPOA;

  /**
   * Static, so every container shares one naming context once it has been created.
   */
  protected static Context           m_ctx            = null;
  protected static AgoRsrcMgr        m_IC             = EJBRsrc.getIC();

  public AgoEJBContainer(AgiHttpd server
				   , AgiDatabase database
				   , AgUserManager userManager
				   , String name) {
    m_server         = server;
    m_database		 = database;
    m_userManager    = userManager;
    m_name           = name;
    m_homes          = new Vector();
    m_transactions   = new Hashtable();
    m_enabled        = true;

    m_stats = new AgoStatistics(m_name, "Statistics for EJB container " + m_name,
                                AgoEjbContainerStats.getDescriptor());

    // Note: each entry in the following Hashtable is an AgoStatistics
    // that holds stats for all homes that have been deployed from
    // a specific EJB Jar.  The Hashtable keys are the EJB Jar names
    // and the Hashtables values are the AgoStatistics objects.
    m_jarStats = new Hashtable();
  }

  /**
   * Failures inside the try are printed and thrown as a RemoteException. The home is then not
   * listed and no counters change.
   */
  public synchronized void addHomeObject(String name, EJBHome newHome) throws RemoteException {
    // The cast is outside the try, so a home that is not an AgoEJBHome fails with a
    // ClassCastException rather than a RemoteException, and nothing is undone.
    AgoEJBHome home = (AgoEJBHome)newHome;
    org.omg.PortableServer.POA homePOA = null;
    // Set only once the JNDI bind succeeds, so undoAddHome unbinds and delists only homes that
    // were actually bound.
    boolean bound = false;

    try {
      AgoEJBBeanInfo beanInfo = home.getInfo();
      com.syrorio.orb.util.AgoOrbSingleton orbS = com.syrorio.orb.util.AgoOrbSingleton.getOrbSingleton();
      ORB orb = orbS.getOrb();
      if (m_rootPOA == null)
        m_rootPOA = (POA)orb.resolve_initial_references("RootPOA");
      if (m_current == null)
        m_current = (Current)orb.resolve_initial_references("POACurrent");
      home.m_current = m_current;
      Policy secPolicy = (Policy)getSecurityPolicy(home.getInfo());
      Policy otsPolicy = getOTSPolicy();
      // Plain concatenation with no separator added: database "db1" and JNDI name "Acct" give
      // "sssw/db1Acct". The root POA rejects a name that is already in use, and the generic catch
      // then sees homePOA still null.
      String beanPOAName = new StringBuffer("sssw/").append(m_database.getName()).append(beanInfo.getJNDIName()).toString();
      // When the server returns no security policy, the POA gets only the id, lifespan and OTS
      // policies.
      if (secPolicy == null)
        homePOA = 
          ((POAOperations)m_rootPOA).create_POA(beanPOAName,
                                        ((POAOperations)m_rootPOA).the_POAManager(),
                                        new Policy[] {
                                            ((POAOperations)m_rootPOA).create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID)
                                          , ((POAOperations)m_rootPOA).create_lifespan_policy(LifespanPolicyValue.TRANSIENT)
                                          , otsPolicy
                                                     });
      else
        homePOA = 
          ((POAOperations)m_rootPOA).create_POA(beanPOAName,
                                        ((POAOperations)m_rootPOA).the_POAManager(),
                                        new Policy[] {
                                            ((POAOperations)m_rootPOA).create_id_assignment_policy(IdAssignmentPolicyValue.SYSTEM_ID)
                                          , ((POAOperations)m_rootPOA).create_lifespan_policy(LifespanPolicyValue.TRANSIENT)
                                          , otsPolicy
                                          , secPolicy
                                                     });
  
      // The POA manager must be active before the POA will dispatch requests to the servant
      // activated below.
      homePOA.the_POAManager().activate();
  
      home.m_beanPOAName = home.getInfo().getJNDIName();
      //
      Tie tie = (Tie)home.m_homePOATieClass.newInstance();
      tie.setTarget(home);
      Servant homeServant = (Servant)tie;
      // The reference is made from the tie's first repository id before any servant is active, and
      // the system-assigned id is read back from it on the next line to attach the servant.
      home.m_ejbHome = (EJBHome)homePOA.create_reference(homeServant._all_interfaces(null,null)[0]);

      home.m_homePOA = homePOA;

      homePOA.activate_object_with_id(homePOA.reference_to_id((org.omg.CORBA.Object)home.m_ejbHome),
                                      homeServant);

      // If a context factory builder is installed, the default InitialContext is used. Otherwise
      // names resolve through the com.syrorio.srv.jndi URL packages.
      if (m_ctx == null) {
        if (NamingManager.hasInitialContextFactoryBuilder() == true)
          m_ctx = new javax.naming.InitialContext();
        else {
          Hashtable env = new Hashtable();
          env.put(Context.URL_PKG_PREFIXES, "com.syrorio.srv.jndi");
          m_ctx = new javax.naming.InitialContext(env);
        }
      }
      // The home is bound before it is listed. If the name is taken, the catch below prints
      // message 59, the home is never added and the failure is thrown.
      m_ctx.bind(name, home.m_ejbHome);
      // Everything after this point is unwound by undoAddHome with bound true: the home is removed
      // from m_homes and its name is unbound.
      bound = true;

      m_homes.addElement(home);

      // Runs after the home is bound and listed, so a failure here also removes both.
      home.initHomeSpecific();

      m_stats.inc(AgoEjbContainerStats.EJBHOME_CREATE);

      m_stats.inc(AgoEjbContainerStats.EJBHOME_ACTIVE);

      // Do the same for the Jar specific stats
      String jarFileName = beanInfo.getJarFileName();
      // Per-jar counters are created the first time a jar is seen; two homes from "a.jar" share
      // one entry, and its active count becomes 2.
      AgoStatistics stats = (AgoStatistics)m_jarStats.get(jarFileName);
      if (stats == null) {
        stats = new AgoStatistics(jarFileName, "Statistics for EJB Jar " + jarFileName,
                              AgoEjbJarStats.getDescriptor());
        m_jarStats.put(jarFileName,stats);
      }
      stats.inc(AgoEjbJarStats.EJBHOME_CREATE);
      stats.inc(AgoEjbJarStats.EJBHOME_ACTIVE);

    } catch(javax.naming.NameAlreadyBoundException ex) {
      // The jar name is read only for the error message; the undo and rethrow match the generic
      // catch.
      AgoEJBBeanInfo beanInfo = home.getInfo();
      String jarFileName = beanInfo.getJarFileName();
      System.err.println(EJBRsrc.getIC().
                         buildMessage(EJBRsrc.ERR_JNDI_ALREADY_EXISTS,
                                      jarFileName, name));
      ex.printStackTrace();
      undoAddHome(home, name, bound, homePOA);
      throw new RemoteException(ex.toString(), ex);
    } catch(Exception ex) {
      ex.printStackTrace();
      undoAddHome(home, name, bound, homePOA);
      throw new RemoteException(ex.toString(), ex);
    }
  }

  /**
   * Releases resources in the reverse order of addHomeObject; each step catches and prints its own
   * failure, so a failed unbind does not stop the POA from being destroyed.
   */
  private void undoAddHome(AgoEJBHome home, String name, boolean bound, org.omg.PortableServer.POA homePOA) {
    if (bound) {
      m_homes.removeElement(home);
      try {
        m_ctx.unbind(name);
      } catch(Exception x) {
        x.printStackTrace();
      }
    }
    if (homePOA != null) {
      try {
        homePOA.destroy(true, true);
      } catch(Exception x) {
        x.printStackTrace();
      }
    }
  }
  // Careful. It won't perform security check.
  public void createTransactionContext(Transaction tran) throws RemoteException {
    // With a null transaction, the context is built but neither stored nor registered.
    AgoTransactionContext context = new AgoTransactionContext(tran, this);
    if (tran != null) {
      // The context is stored before registration, so a duplicate transaction replaces its
      // previous entry.
      m_transactions.put(tran,context);
      try {
        // As a Synchronization, the context is called back by the transaction manager around
        // completion.
        tran.registerSynchronization(context);
      }
      catch(Exception x) {
       throw new RemoteException(m_IC.getString(EJBRsrc.TRANSACTION_MANAGER_FAILURE), x);
      }
    }
  }

  public int           debugLevel() {
    return m_server.getAgentDebug();
  }

  /**
   * Returns the previous state, so a caller can restore it later with a second call.
   */
  public synchronized boolean enable(boolean doEnable) {
    boolean wasEnabled = m_enabled;
    m_enabled = doEnable;
    return wasEnabled;
  }

  public Enumeration enumerateHomeObjects() {
    return m_homes.elements();
  }

	public AgiDatabase getDatabase(){
		return m_database;
	}

  public AgiStatistics 		       getEjbContainerStatistics() {
    return m_stats;
  }

  public AgiStatistics                 getEjbJarStatistics(String jarFileName) {
    // Returns null for a jar from which no home has been added.
    return (AgiStatistics)m_jarStats.get(jarFileName);
  }

  public Context getInitialContext() {
    return m_ctx;
  }

  private Policy m_otsPolicy = null;
  /**
   * The policy is built once from the ORB singleton and the same object is reused for every home
   * POA.
   */
  public Policy getOTSPolicy() throws Exception {
    if (m_otsPolicy == null) {
      com.syrorio.orb.util.AgoOrbSingleton orbS = com.syrorio.orb.util.AgoOrbSingleton.getOrbSingleton();
      ORB orb = orbS.getOrb();
      org.omg.CORBA.Any otsPolicy = orb.create_any();
      otsPolicy.insert_short((short)3);
      // 56 is the OTS policy type
      m_otsPolicy = orb.create_policy(56, otsPolicy);
    }
    return m_otsPolicy;
  }

  public Object getSecurityPolicy(Object info) throws Exception {
    com.syrorio.orb.util.AgoOrbSingleton orbS = com.syrorio.orb.util.AgoOrbSingleton.getOrbSingleton();
    CipherSuite[] suites = null;
    int[] cipherSuites = ((AgoEJBBeanInfo)info).getCipherSuites();
    // A bean with no declared cipher suites gets the suites of NO_PROTECTION, and the last
    // constructor argument below records that none were declared.
    if (cipherSuites == null) {
      suites = QualityOfProtection.NO_PROTECTION.getCipherSuites();
    } else {
      suites = orbS.buildCipherSuites(cipherSuites);
    }
    SecurityCurrent securityCurrent = orbS.getSecurityCurrent();
    // Client authentication is required only when the server demands it and EJB 1.1 security
    // compatibility mode is off.
    boolean requiredAuth = m_server.getClientReqAuth() && !m_server.isEjb11SecCompatibleModeOn();
    return m_server.getSecurityPolicy(new com.syrorio.srv.ejb2.csiv2.AgoCsiv2Info(m_server, securityCurrent, suites, requiredAuth, (cipherSuites != null)));
  }

  public AgiHttpd getServer() {
    return m_server;
  }

  public AgiTransactionContext getTransactionContext(javax.transaction.Transaction trans) {
    if (trans != null)
      return (AgiTransactionContext)m_transactions.get(trans);
    else
      return null;
  }

  public AgUserManager getUserManager() {
    return m_userManager;
  }

  public synchronized void     removeHomeObject(String name, EJBHome home) throws RemoteException {
    // A null or empty name returns at once, so nothing is unbound and no counters change.
    if (name == null || name.length() <= 0) {
      return;
    }
    Thread myThread = Thread.currentThread();
    ClassLoader originalLoader = myThread.getContextClassLoader();
    // The home's class loader is the context loader during the unbind and the POA teardown, and
    // the finally block restores the caller's loader even when an exception is thrown.
    myThread.setContextClassLoader(((AgoEJBHome)home).getClassLoader());
    try {

      if (m_ctx == null) {
        if (NamingManager.hasInitialContextFactoryBuilder() == true)
          m_ctx = new javax.naming.InitialContext();
        else {
          Hashtable env = new Hashtable();
          env.put(Context.URL_PKG_PREFIXES, "com.syrorio.srv.jndi");
          m_ctx = new javax.naming.InitialContext(env);
        }
      }
      m_ctx.unbind(name);
      m_homes.removeElement(home);
      org.omg.PortableServer.POA homePOA;
      homePOA = ((AgoEJBHome)home).m_homePOA;
      // A home served directly by the root POA has its bean POA destroyed instead, so the root POA
      // shared by all homes stays alive.
      if(!homePOA.equals(m_rootPOA))
        homePOA.destroy(true, true);
      else {
        org.omg.PortableServer.POA beanPOA;
        //
        // Need to clean up the bean POA
        beanPOA = ((AgoEJBHome)home).m_beanPOA;
        beanPOA.destroy(true, true);
      }
    } catch(NamingException x) {
      x.printStackTrace();
      throw new RemoteException(x.toString(), x);
    } finally {
      myThread.setContextClassLoader(originalLoader);
    }

    // Counters are updated only when the removal above completed. Any exception skips them.
    m_stats.inc(AgoEjbContainerStats.EJBHOME_REMOVE);
    m_stats.dec(AgoEjbContainerStats.EJBHOME_ACTIVE);

    // Jar counters change only if that jar's entry exists, that is, if the home was added through
    // addHomeObject.
    if ( home instanceof AgoEJBHome ) {
      AgoEJBHome agHome = (AgoEJBHome)home;
      AgoEJBBeanInfo beanInfo = agHome.getInfo();
      String jarFileName = beanInfo.getJarFileName();
      AgoStatistics stats = (AgoStatistics)m_jarStats.get(jarFileName);
      if (stats != null) {
        stats.inc(AgoEjbJarStats.EJBHOME_REMOVE);
        stats.dec(AgoEjbJarStats.EJBHOME_ACTIVE);
      }
    }
  }

  public void                          removeTransaction(javax.transaction.Transaction tran) {
    if (tran != null)
     m_transactions.remove(tran);
  }

  public synchronized void     shutdown() throws NamingException, RemoteException {
    AgoEJBHome home;
    int i, size = m_homes.size();
    // i++ and i-- cancel, so i stays 0 while size shrinks by one per check: with 3 homes, the loop
    // runs three times and always removes the home at index 0. It removes each home under its bean
    // name.
    for(i = 0; i < size--; i++, i--) {
      home = (AgoEJBHome)m_homes.elementAt(i);
      String homeName = home.getInfo().getBeanName();
      removeHomeObject(homeName, home);
    }
  }
}
