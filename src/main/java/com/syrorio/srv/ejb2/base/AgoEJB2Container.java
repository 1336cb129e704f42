package com.syrorio.srv.ejb2.base;

import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgiTimerHandler;
import com.syrorio.rt.util.Misc;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJB2Container;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiMemoryUsageNotification;
import com.syrorio.srv.api.AgoEjb2ContainerStats;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.cluster.AgClusterMgr;
import com.syrorio.srv.dbutil.SessBeanHelper;
import com.syrorio.srv.ejb2.api.AgiTransactionContext;
import com.syrorio.srv.ejb2.entity.AgoTransactionContext;
import com.syrorio.srv.ejb2.message.AgoEJBMessageBase;
import com.syrorio.srv.ejb2.message.AgoMessageBeanInfo;
import com.syrorio.srv.ejb2.session.AgoStatefulSessionHome;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.sql.AgConnection;
import com.syrorio.srv.trans.AgTransactionManager;
import com.sun.ejb.portable.EJBMetaDataImpl;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.rmi.CORBA.Tie;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POAPackage.AdapterAlreadyExists;
import org.omg.PortableServer.Servant;

/**
 *  Implement an Enterprise JavaBeans 2 container.
 *  It doesn't do anything useful on its own.  It
 *  needs help from some real implementation of EJB2
 *  Types.  See Session, entity and message beans.
 *  <br><br>
 *  EJB2 Home and Message beans register themselves in the
 *  container through the {@link #addEJB(AgiLocalHome, AgoRemoteLocalBeanInfo)}
 *  methods.
 *  <br><br>
 *  Remote Home objects are exported using CORBA POA technology.
 *  <br><br>
 *  This EJB container class provides POA's, Remote Object references and
 *  factory facilities for creating and servicing request for Home, Component and
 *  Message beans.
 *<br><br>
 *
 * @see com.syrorio.srv.api.AgiEJB2Container
 * @see com.syrorio.srv.ejb2.base.AgoHome
 * @see com.syrorio.srv.ejb2.message.AgoEJBMessageBase
 */ 
public class AgoEJB2Container implements AgiEJB2Container, AgiMemoryUsageNotification, AgiTimerHandler
{
    /**
     * Cache of EJB Local Home interfaces for quick lookup by the EJB client.
     */
    protected static Hashtable m_localHomes = new Hashtable();

    /**
     * An associated server.
     */
    protected AgiHttpd m_server;

    /**
     * An associated database. 
     */
    protected AgiDatabase m_database;

    /**
     * The User Manager to use with this EJB Container.
     */
    protected AgUserManager m_userManager;
    
    /**
     * The name of the container.
     */
    protected String m_name;
    
    /**
     * The installed Home (Local/Remote) Interface 
     * bean objects. A Hashtable keyed by bean name and jar file name
     * contains Arrays which hold Local and Remote Home instances.
     * Local Homes are in position 0, Remote Homes
     * in position 1.
     */
    protected Hashtable m_homes;
    
    /**
     * The installed Message base interface bean objects.
     */
    protected Vector m_msgBases;
    
    /**
     * Whether the EJB services are locally enabled/disabled.
     */
    protected boolean m_enabled;
    
    /**
     * Current transaction contexts keyed by Transaction.
     */
    protected Hashtable m_transactions;

    /**
     * The container statistics object.
     */
    protected AgoStatistics m_stats;

    /**
     * Keep statistics based on EJB Jar file names.
     */
    protected Hashtable m_jarStats;

    /**
     * CORBA POA Current
     */
    protected Current m_current;

    /**
     * The POA (Portable Object Adapter) representing the ROOT POA,
     * resolved from the ORB as "RootPOA".
     * The RootPOA is used to create other POA's for Bean Home instances.
     */
    protected POA m_rootPOA;

    /**
     * The identifier for the session bean timeout timer.
     */
    protected Object m_timer;
    
    /**
     * The previous time when we cleaned up the stored session bean objects.
     */
    protected long m_prevSessBeanCleanupTime;

    /**
     * The InitialContext shared for JNDI operations.
     */
    protected static Context m_ctx = null;

    /**
     * The poll rate for the session bean timeout timer (10 minutes).
     */
    private static final long g_timerPollRate = 10*60*1000;

    /**
     * How often we clean up the stored session bean objects (1 hour).
     * This should be longer than the session timeout timer rate.
     */
    private static final long g_sessBeanCleanupPeriod = 60*60*1000;

    /**
     * CORBA Security Invocation policy.
     */
    private Policy m_invPolicy;

    /**
     * CORBA OTS policy controlling OTS transaction services.
     */
    private Policy m_otsPolicy;

    /**
     *  Construct an EJB 2 Container.
     *
     * @param server the {@link com.syrorio.srv.api.AgiHttpd} application server.
     * @param database the {@link com.syrorio.srv.api.AgiDatabase} database.
     * @param userManager the object responsible for user resources and authentication.
     * @param name the name to associate with the container.
     */
    public AgoEJB2Container(AgiHttpd server, AgiDatabase database, AgUserManager userManager, String name)
	{
        m_server = server;
        m_database = database;
        m_userManager = userManager;
        m_name = name;
        m_homes = new Hashtable();
        m_msgBases = new Vector();
        m_transactions = new Hashtable();
        m_enabled = true;
        m_timer = null;
        // Starting the cleanup clock at construction time means stored session objects are first
        // deleted no earlier than one hour after start-up.
        m_prevSessBeanCleanupTime = System.currentTimeMillis();

        m_stats = new AgoStatistics(
        			m_name, 
        			new StringBuffer("Statistics for EJB container ").append(m_name).toString(), 
        			AgoEjb2ContainerStats.getDescriptor());

        m_jarStats = new Hashtable();

        // The container receives notifyUsageChange calls from the server's memory monitor.
        m_server.registerWithMemoryMonitor(this, 2);
    }



    /**
     *  Add an EJB Local Home bean interface to this container.
     * <br>
     *
     * @param localHome the bean object representing the EJB Local Home interface.
     * @param info the bean interface information object capturing the definitions in the
     *             ejb-jar.xml deployment descriptors.
     *
     * @exception NamingException
     *
     */
    public void addEJB(AgiLocalHome localHome, AgoRemoteLocalBeanInfo info) throws NamingException
    {
        AgoHome home = (AgoHome)localHome;
        info.setEJBLocalHome(localHome);
        
        // Always publish a local home bean.

        String jndiName = getLocalJNDILookupName(info);

        // m_localHomes is static, so this duplicate check spans every container instance in the
        // process. The bean info has already received the local home before this check can throw.
        if (m_localHomes.containsKey(jndiName))
            throw new NameAlreadyBoundException(new StringBuffer(String.valueOf(info.getLocalJNDIName())).append(" already bound!").toString());

        // Lookups through getLocalHome use the prefixed name. For example, "ejb/Account" is stored
        // as "EJBLocalHome/ejb/Account".
        m_localHomes.put(jndiName, localHome);

        // Let that home object know what container it is running in.
        // We're only able to assign this after assembly so we have to do it here.

        ((AgoHome)localHome).m_container = this;

        // Let that bean object know about its associate type information.

        home.setBeanInfo(info);
        
        // Index the new local home object.

        putHome(home);
        
        String homeInterfaceName = info.getLocalHomeInterfaceName();
        String jarFileName = home.getBeanInfo().getJarFileName();

        AgiStatistics stats = getEjbJarStatistics(jarFileName);

        info.setContainerStats(m_stats);
        info.setJarStats(stats);

        home.m_stats = new AgoStatistics(
        			homeInterfaceName, 
        			new StringBuffer("Statistics for EJBLocalHome ").append(homeInterfaceName).toString(), 
        			AgoEjb2HomeStats.getDescriptor());

        m_stats.inc(AgoEjb2ContainerStats.EJBHOME_CREATE);
        m_stats.inc(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
        stats.inc(AgoEjb2JarStats.EJBHOME_CREATE);
        stats.inc(AgoEjb2JarStats.EJBHOME_ACTIVE);
    }



    /**
     *  Add an EJB Home bean interface to this container.
     * <br>
     *
     * @param remoteHome the bean object representing the EJB Home interface.
     * @param info the bean interface information object capturing the definitions in the
     *             ejb-jar.xml deployment descriptors.
     *
     * @exception Exception
     *
     */
    public void addEJB(AgiRemoteHome remoteHome, AgoRemoteLocalBeanInfo info) throws Exception
    {
        AgoHome home = (AgoHome)remoteHome;
        home.setBeanInfo(info);

        // Let that home object know what container it is running in.
        // We're only able to assign this after assembly so we have to do it here.

        home.m_container = this;

        ClassLoader cl = info.getClassLoader();

	    org.omg.PortableServer.POA homePOA = null;

        String homeInterfacePOAClassName = 
        		new StringBuffer(String.valueOf(info.getRemoteHomeInterfaceName())).append("POATie").toString();      

        String objectInterfacePOAClassName = 
        		new StringBuffer(String.valueOf(info.getRemoteComponentInterfaceName())).append("POATie").toString();      

        // Both tie classes are loaded through the bean's class loader before any POA exists. A
        // ClassNotFoundException therefore leaves nothing to clean up.
        Class objectPOATieClass = cl.loadClass(objectInterfacePOAClassName);
        Class homePOATieClass = cl.loadClass(homeInterfacePOAClassName);

        String jndiLookupName = null;

        ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();

        // The root POA and the POA Current are resolved from the ORB only once, when the first
        // remote home is added. Until then getCurrent returns null.
        if (m_rootPOA == null)
        {
            m_rootPOA = (POA) orb.resolve_initial_references("RootPOA");
        }

        if (m_current == null)
        {
            m_current = (Current) orb.resolve_initial_references("POACurrent");
        }

        SecurityPolicy secpolicy   = info.getCSISecurityPolicy();
        ClusterPolicy clusterpolicy = info.getCSIClusterPolicy();

        // Build the POA name from the database name and the remote JNDI name.

        String remoteJNDIName = info.getRemoteJNDIName();
        // A leading slash is added so the POA name always has exactly one separator after the
        // database name. For example, database "db1" and JNDI name "ejb/Account" give
        // "sssw/db1/ejb/Account". An empty JNDI name throws here.
        if (remoteJNDIName.charAt(0) != '/')
        	remoteJNDIName = new StringBuffer("/").append(remoteJNDIName).toString();
        String beanPOAName = new StringBuffer("sssw/")
        						.append(m_database.getName())
        						.append(remoteJNDIName)
        						.toString();

        Policy otsPolicy = getOTSPolicy();		// Get the cached OTS policy.
        Policy invPolicy = getInvPolicy();		// Get the cached invocation policy.

        // There are four fixed policies: id assignment, lifespan, OTS and invocation. One slot is
        // added for each optional security or cluster policy, giving 4 to 6. The counter is then
        // reused as the fill index.
        int policyCount = 4;
        if (secpolicy != null) 
            policyCount++;
        if (clusterpolicy != null) 
            policyCount++;

        Policy[] policies = new Policy[policyCount];

        policyCount = 0;
        policies[policyCount++] = ((org.omg.PortableServer.POAOperations)m_rootPOA).create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID);
        policies[policyCount++] = ((org.omg.PortableServer.POAOperations)m_rootPOA).create_lifespan_policy(LifespanPolicyValue.TRANSIENT);
        policies[policyCount++] = otsPolicy;
        policies[policyCount++] = invPolicy;
        
        // Assign a policy to control client authentication used during remote invocations.

        if (secpolicy != null) 
        {
            policies[policyCount++] = secpolicy;
        }

        // The Cluster Policy.

        if (clusterpolicy != null) 
        {
            policies[policyCount++] = clusterpolicy;
        }

        // Create the POA that will contain this bean's remote object references.
        // We use sssw/database-name/jndiLookupName so the POA names across all contained beans are 
        // unique within our container.

        try
        {
	        // create_POA is the only call that can raise AdapterAlreadyExists. At that point
	        // beanPOAName still holds the full POA name, so the error message below reports that
	        // name.
	        homePOA = ((org.omg.PortableServer.POAOperations)m_rootPOA).create_POA(beanPOAName, 
                        ((org.omg.PortableServer.POAOperations)m_rootPOA).the_POAManager(), policies);

	        // Activate this POA

	        homePOA.the_POAManager().activate();

	        // For the Home POA, we want the logical name.

	        beanPOAName = info.getRemoteJNDIName();

            // Create the Home object reference to give to clients.

            Tie tie = (Tie)homePOATieClass.newInstance();
            tie.setTarget(remoteHome);
            Servant homeServant = (Servant)tie;

            // Bind this Remote Home to the Object Id supplied by the bean info.

            byte[] remoteHomeOID = info.getRemoteHomeOID();
            // The reference uses the object id carried by the bean info, which the USER_ID policy
            // permits. Its type id is the first interface the tie servant reports.
            info.setEJBHomeStub((EJBHome)homePOA.create_reference_with_id(remoteHomeOID, homeServant._all_interfaces(null, null)[0]));

            // Explicity activate the Home Object before exporting it.

            homePOA.activate_object_with_id(homePOA.reference_to_id((org.omg.CORBA.Object)info.getEJBHomeStub()), homeServant);

            // Publish the home stub in the naming service.

            jndiLookupName = info.getRemoteJNDIName();
            // A name already bound locally raises NameAlreadyBoundException. The handler below
            // then destroys the new POA and reports message 56.
            bindHome(jndiLookupName, info.getEJBHomeStub());
    
            // Let the Remote Home know its POA and POA System Id so it can instantiate 
            // POA objects for bean instances during Home Create operations
           
            remoteHome.initPOA(homePOA, beanPOAName, objectPOATieClass);

            // Let that Bean Info have a reference to the Home Object.

            info.setEJBHome((EJBHome)home);

            String homeInterfaceName = info.getRemoteHomeInterfaceName();
            String jarFileName = home.getBeanInfo().getJarFileName();

            AgiStatistics stats = getEjbJarStatistics(jarFileName);

            info.setContainerStats(m_stats);
            info.setJarStats(stats);

            home.m_stats = new AgoStatistics(
            			homeInterfaceName, 
            			new StringBuffer("Statistics for EJB Home ").append(homeInterfaceName).toString(), 
            			AgoEjb2HomeStats.getDescriptor());

            m_stats.inc(AgoEjb2ContainerStats.EJBHOME_CREATE);
            m_stats.inc(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
            stats.inc(AgoEjb2JarStats.EJBHOME_CREATE);
            stats.inc(AgoEjb2JarStats.EJBHOME_ACTIVE);
    
            // Index the new home object.

            putHome(home);
    
            // Set the MetaData instance that the Home object can use to service home.getEJBMetaData().

            String beanPKName = info.getPrimaryKeyClassName();
            Class primaryKeyClass = null;
            
            // The primary key class stays null when no key class name is given.
            if ((beanPKName != null) && (beanPKName.length() > 0))
                primaryKeyClass = cl.loadClass(beanPKName);

            remoteHome.setEJBMetaData(new EJBMetaDataImpl(info.getEJBHomeStub(), 
                                    cl.loadClass(info.getRemoteHomeInterfaceName()), 
                                    cl.loadClass(info.getRemoteComponentInterfaceName()), 
                                    primaryKeyClass, 
                                    info.isSessionBean(), 
                                    info.isStatelessBean()));                
        }
        catch (AdapterAlreadyExists ex) 
        {
            // Throw an unchecked EJBException.
            EJBUtil.throwEJBException( EJB2Rsrc.ERR_ADAPTER_ALREADY_EXISTS, beanPOAName, null, ex);
        }
        catch (NameAlreadyBoundException ex) 
        {
            // Destroy the POA we just created.
	        homePOA.destroy(true,true);

            // Throw an unchecked EJBException.
            EJBUtil.throwEJBException( EJB2Rsrc.ERR_JNDI_ALREADY_EXISTS, jndiLookupName, null, ex);
        }
        catch (Exception ex)
        {
            // Destroy the POA we just created.
            if (homePOA != null)
	            homePOA.destroy(true,true);
            throw ex;
        }
    }


    /**
     *  Add an EJB Message instance to this container.
     * <br>
     *
     * @param msgBeanBase a new MDB instance to use when delivering MDB messages.
     * @param info the bean interface information object capturing the definitions in the
     *             ejb-jar.xml deployment descriptors.
     */
    public void addEJB(AgoEJBMessageBase msgBeanBase, AgoMessageBeanInfo info)
    {
        msgBeanBase.m_container = this;
        msgBeanBase.setBeanInfo(info);
        // The message bean is wired to this container and its bean info before initialize runs.
        msgBeanBase.initialize();
        m_msgBases.add(msgBeanBase);

        // Update local stats.
        m_stats.inc(AgoEjb2ContainerStats.EJBMSGBASE_CREATE);
        m_stats.inc(AgoEjb2ContainerStats.EJBMSGBASE_ACTIVE);

        // Update stats based on the EJB Jar we are in.
        String jarFileName = msgBeanBase.getBeanInfo().getJarFileName();
        AgoStatistics stats = (AgoStatistics)getEjbJarStatistics(jarFileName);
        stats.inc(AgoEjb2JarStats.EJBMSGBASE_CREATE);
        stats.inc(AgoEjb2JarStats.EJBMSGBASE_ACTIVE);

        info.setContainerStats(m_stats);
        info.setJarStats(stats);
    }



    /**
     * Bind a given Home to the global Naming Context using a given JNDI Name.
     * Optionally bind that home to a shared Context if we are clustering.
     *
     */
    private void bindHome(String jndiName, Object home) throws NamingException
    {
	    // The shared context is created lazily. When no InitialContextFactoryBuilder is installed,
	    // the com.syrorio.srv.jndi URL package prefix is supplied so the corbaname URL below can be
	    // resolved.
	    if (m_ctx == null)
        {
            if ( NamingManager.hasInitialContextFactoryBuilder() ) 
            {
                m_ctx = new InitialContext();
            }
            else 
            {
		        Hashtable env = new Hashtable();
		        env.put("java.naming.factory.url.pkgs", "com.syrorio.srv.jndi");
	  	        m_ctx = new InitialContext(env);
            }
        }

        // Lookup the CosNaming Context.

        Context cosCtx = (Context)m_ctx.lookup(getRemoteJNDILookupName((String)null));

        // Resolve or create the last Context which will be used in the bind.        

        Name cosName = new CompositeName(jndiName);
        // For "a/b/c", this finds or creates "a" and then "b" under it, returns the "b" context,
        // and relName becomes "c".
        Context resCtx = createSubcontexts(cosCtx, cosName);
        String relName = cosName.get(cosName.size() - 1);
    
        // Bind the CosNaming objref to our name holder.
    
        resCtx.bind(relName, home);

        // Repeat above if we are in a cluster, ignoring a name that is already bound.
    
        Context clusterCtx = AgClusterMgr.getClusterNameContext();
        if (clusterCtx != null)
        {
            // Create the cluster context subcontexts.

            Context resClusterCtx = createSubcontexts (clusterCtx, cosName);

            // In the cluster context, a name that is already bound is left as it is. The local
            // bind above, by contrast, throws on a duplicate.
            try
            { 
                resClusterCtx.bind(relName, home);
            }
            catch (NameAlreadyBoundException ex)
            { 
            }
        }
    }


    /**
     * Create JNDI sub-contexts for a given Name.
     *
     * @param rootCtx is the Naming Context to start building off.
     * @param jndiName is the JNDI name of the looked up object, if it exists.
     *
     * @exception NamingException
     */
    private Context createSubcontexts(Context rootCtx, Name jndiName) throws NamingException
    {
        // Every component except the last becomes a context. A one-component name returns rootCtx
        // unchanged, and an empty name makes the loop do nothing.
        int numSubContexts = jndiName.size() - 1;
        Context currentCtx = rootCtx;
        
        // Create or locate sub contexts from the current context if they aren't already bound.
        
        for (int subCtxIndex = 0 ; subCtxIndex < numSubContexts ; subCtxIndex++)
        {
            String subCtxName = jndiName.get(subCtxIndex);
            
            try
            {
                // See if the context is already bound.
                Object obj = currentCtx.lookup(subCtxName);

                // A null lookup result is treated the same as a missing name. A bound object that
                // is not a Context raises NameAlreadyBoundException.
                if (obj == null)
                {
                    Context newCtx = currentCtx.createSubcontext(subCtxName);
                    currentCtx = newCtx;
                }
                else
                {
                    if (obj instanceof Context)
                        currentCtx = (Context)obj;
                    else throw new NameAlreadyBoundException(subCtxName);
                }
            }
            catch (NameNotFoundException e)
            {
                    Context newCtx = currentCtx.createSubcontext(subCtxName);
                    currentCtx = newCtx;
            }
        }
        
        return currentCtx;
    }



    /**
     *  Create an AgiTransactionContext instance and
     * 	register it with this EJB container.
     * <br>
     *
     * @param trans is the transaction that is to be represented by a new
     *              {@link com.syrorio.srv.ejb2.entity.AgoTransactionContext}
     *
     */
    public void createTransactionContext(Transaction trans)
    {
        AgiTransactionContext tctx = new AgoTransactionContext(trans, this);

        // A null transaction still gets a context object, but it is neither stored nor registered,
        // so getTransactionContext cannot find it. A registration failure surfaces as an
        // EJBException with message 9.
        if (trans != null)
        {
            m_transactions.put(trans, tctx);

            try
            { 
                // Registering as a Synchronization means the context is told when this transaction
                // completes.
                trans.registerSynchronization(tctx); 
            }
            catch (Exception x)
            { 
                EJBUtil.throwEJBException(EJB2Rsrc.TRANSACTION_MANAGER_FAILURE, x); 
            }
        }
    }



    /**
     * Return a debug level assoiated with this EJB container.
     *
     */
    public int debugLevel()
    {
        return m_server.getAgentDebug();
    }



    /**
     * Enable/disable the EJB services locally.
     *
     * @param doEnable is true to enable the services and false to disable them.
     * 
     * @return boolean true if services were enabled before return false if they were not.
     *
     */
    public synchronized boolean enable(boolean doEnable)
    {
        // This returns the previous state, so a caller can restore it after a temporary disable.
        boolean wasEnabled = m_enabled;
        m_enabled = doEnable;
        return wasEnabled;
    }



    public ArrayList enumerateHomes()
    {
        ArrayList list = new ArrayList();
        Enumeration homes = m_homes.elements();
        while (homes.hasMoreElements())
        {
            Object[] home = (Object[])homes.nextElement();
            
            // For each bean, the local home comes before the remote one, and message beans follow
            // all homes. The order between beans follows Hashtable iteration and is unspecified.
            if (home[0] != null)
                list.add(home[0]);
            if (home[1] != null)
                list.add(home[1]);
        }

        Iterator iter = m_msgBases.iterator();
        while (iter.hasNext())
        {
            list.add(iter.next());
        }

        return list;
    }



    public ArrayList getAllHomesForJar(String jarFileName)
    {
        ArrayList list = new ArrayList();
        
        // A null jar name gives an empty list, and homes are matched on the second element of the
        // composite key.
        if (jarFileName == null)
            return list;

        Set keys = m_homes.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) 
        {
            ArrayList key = (ArrayList)i.next();
            if (jarFileName.equals(key.get(1)))
            {
                Object[] home = (Object[])m_homes.get(key);

                if (home[0] != null)
                    list.add(home[0]);
                if (home[1] != null)
                    list.add(home[1]);
            }
        }

        Iterator iter = m_msgBases.iterator();
        while (iter.hasNext())
        {
            AgoEJBMessageBase mbase = (AgoEJBMessageBase)iter.next();
            if (mbase.getBeanInfo().getJarFileName().equals(jarFileName))
                list.add(mbase);
        }

        return list;
    }


    /**
     *	Return the CORBA POA Current used by this EJB container.
     *
     * @return the POA Current, or null if no Remote Home has been added yet.
     * 
     */
    public final Current getCurrent()
    {
        return m_current;
    }



    /**
     * Return the {@link com.syrorio.srv.api.AgiDatabase} instance associated with this
     * EJB container.
     * 
     * @return this EJB container's {@link com.syrorio.srv.api.AgiDatabase} instance.
     *
     */
    public final AgiDatabase getDatabase()
    {
        return m_database;
    }



    /**
     * Returns the statistics collector for the container.
     */
    public final AgiStatistics getEjbContainerStatistics()
    {
        return m_stats;
    }


    /**
     * Returns the statistics collector for the EJB Jar Files bounded to this container.
     * @param jarFileName name of the EJB Jar File.
     * @return {@link AgiStatistics}.
     */
    public AgiStatistics getEjbJarStatistics(String jarFileName)
    {
        // The statistics for a jar are created the first time that jar is asked for, and the same
        // object is reused afterwards.
        AgiStatistics stats = (AgiStatistics)m_jarStats.get(jarFileName);

        if (stats == null)
        {
            stats = new AgoStatistics(jarFileName, 
            				new StringBuffer("Statistics for EJB Jar").append(jarFileName).toString(), 
					        AgoEjb2JarStats.getDescriptor());

            m_jarStats.put(jarFileName, stats);
        }
        
        return stats;
    }



    /**
     * Return the EJB Home interface instances currently instantiated in
     * this container and assocated with a given Bean name and jar file name.
     *
     * @param beanName the name of the bean to lookup
     * @param jarFileName the name of the jar file containing the bean
     * 
     * @return the an Array of Home objects instantiated in this container.
     *         List will contain 2 elements and will be either a Local AgoEJBHome, a Remote
     *         AgoEJBHome or both.  Element 0 will contain the Local AgoEJBHome.  Element 1
     *         will contain the Remote AgoEJBHome.
     *
     */
    public Object[] getHome(String beanName, String jarFileName)
    {
        // The result is null if the bean is unknown. Either slot of the array may also be null.
        ArrayList key = new ArrayList(2);
        key.add(beanName);
        key.add(jarFileName);

        return (Object[])m_homes.get(key);
    }



    /**
     * Return the shared initial Naming Context.
     * 
     * @return the EJB container's initial Naming Context.
     *
     */
    public Context getInitialContext()
    {
        return m_ctx;
    }



    /**
     * Get the CORBA Security Invocation policy.
     *
     * @return the {@link org.omg.CORBA.Policy} CORBA Security Invocation policy.
     *
     * @exception Exception
     */
    public Policy getInvPolicy () throws Exception
    {
        ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();

        // The policy is built once and cached, so every home POA receives the same instance.
        if (m_invPolicy == null)
        {
            Any invPolicy = orb.create_any();
            invPolicy.insert_short((short) 1);
            m_invPolicy = orb.create_policy(55, invPolicy);
        }

        return m_invPolicy;
    }



    /**
     * Return a EJB Local Home instance registered under a specific JNDI lookup name.
     *
     * @param jndiName the local lookup name, as built by {@link #getLocalJNDILookupName(String)}.
     *
     * @return Object instance of EJB's Local Home interface to be cast into a real Home.
     */
    public static Object getLocalHome(String jndiName)
    {
        return m_localHomes.get(jndiName);
    }



    /**
     * Return the cache of Local Homes keyed by JNDI name used by this EJB Container.
     * The returned list does not contain Remote Home instances installed in the container.
     *
     * @return {@link Hashtable}
     */
    public static Hashtable getLocalHomes()
    {
        return m_localHomes;
    }



    /**
     * Given the AgoRemoteLocalBeanInfo information that defines this EJB, return a JNDI name that
     * can be used to lookup a Local EJB Home object served by this EJB container.
     * 
     * @param info this interface contains deployment descriptor information.
     *
     * @return String representing a JNDI Local path name for the local Home bean interface.
     *
     */
    public String getLocalJNDILookupName(AgoRemoteLocalBeanInfo info)
    {
        return getLocalJNDILookupName(info.getLocalJNDIName());
    }
    
    
    /**
     * Given the local JNDI name of an ejb, return a JNDI name that
     * can be used to lookup a Local EJB Home object served by this EJB container.
     * 
     * @param jndiName the local JNDI name of the bean.
     *
     * @return String representing a JNDI Local path name for the local Home bean interface.
     *
     */
    public String getLocalJNDILookupName(String jndiName)
    {
        return new StringBuffer("EJBLocalHome/").append(jndiName).toString();
    }



    /**
     * Get the CORBA OTS object transaction policy.
     *
     * @return the {@link org.omg.CORBA.Policy} CORBA OTS object transaction policy.
     *
     * @exception Exception
     */
    public Policy getOTSPolicy() throws Exception
    {
        ORB orb = AgoOrbSingleton.getOrbSingleton().getOrb();

        // As with the invocation policy, one cached instance is shared by all home POAs.
        if (m_otsPolicy == null)
        {
            // Create the OTS TX policy once and cache it.

            Any otsPolicy = orb.create_any();
            otsPolicy.insert_short((short) 3);
            m_otsPolicy = orb.create_policy(56, otsPolicy);
        }

        return m_otsPolicy;
    }


    /**
     * Given the AgoRemoteLocalBeanInfo information that defines this EJB, return a JNDI name that
     * can be used to lookup a Remote EJB Home object served by this EJB container.
     * 
     * @param info this interface contains deployment descriptor information.
     *
     * @return String representing a JNDI Remote path name for the remote Home bean interface.
     *
     */
    public String getRemoteJNDILookupName(AgoRemoteLocalBeanInfo info)
    {
        return getRemoteJNDILookupName(info.getRemoteJNDIName());
    }


    /**
     * Return a JNDI name that can be used to lookup a EJB Remote Home interface instance 
     * served by this EJB container.
     *
     * @param jndiName the JNDI name assigned to the Remote Home bean object served by this Container.
     *
     * @return String representing a JNDI Remote path name for the remote Home bean interface.
     *
     */
    public String getRemoteJNDILookupName(String jndiName)
    {
        // A null name yields the URL of the root CosNaming context, which bindHome and removeHome
        // use.
        return AppEnvMetaDataConverter.convertToCorbanameUrl(jndiName, m_server);
    }



    /**
     * Return the Current Security information for this authenticated user.
     * 
     * @return the security information describing the authenticated user.
     */
    public SecurityCurrent getSecurityCurrent()
    {
        return AgoOrbSingleton.getOrbSingleton().getSecurityCurrent();
    }



    /**
     * Return the CSI security policy of the given bean info.
     * 
     * @return the CSI security policy of the bean.
     */
    public Object getSecurityPolicy(Object info) throws Exception
    {
        AgoRemoteLocalBeanInfo binfo = (AgoRemoteLocalBeanInfo)info;
        return binfo.getCSISecurityPolicy();
    }


    /**
     * Return the server we are hosted by.
     * 
     * @return this EJB container's {@link com.syrorio.srv.api.AgiHttpd} instance.
     *
     */
    public final AgiHttpd getServer()
    {
        return m_server;
    }



    /**
     *  Return an AgiTransactionContext instance representing
     * 	a given transaction.
     * <br>
     *
     * @param trans is the active Transaction for the current EJB Thread.
     *
     * @return AgoTransactionContext registered for the transaction, or null.
     *
     */
    public AgoTransactionContext getTransactionContext(Transaction trans)
    {
        AgoTransactionContext tctx = null;

        if (trans != null)
        {
            // The lookup is keyed on the Transaction object itself, so it finds only contexts
            // created through createTransactionContext.
            tctx = (AgoTransactionContext)m_transactions.get(trans);
        }

        return tctx;
    }



    /**
     * Return the {@link com.syrorio.srv.resources.AgUserManager} instance.
     * 
     * @return this EJB container's {@link com.syrorio.srv.resources.AgUserManager} instance.
     */
    public final AgUserManager getUserManager()
    {
        return m_userManager;
    }



    /**
     * Handle callback exceptions throw from the EJB business methods.
     *
     * @param ex the exception that is being processed.
     * @param ctxt the EJB Context for the invoking thread's bean instance.
     *
     * @return equivalent RuntimeException.
     */
    public EJBException handleCallbackExceptions(Throwable ex, com.syrorio.srv.ejb2.base.AgoEJBContext ctxt)
    {       
        // Log this exception in the EJB Level Debugger, if it is enabled.
        AgoEJB2Debug.traceException(ex);

        // Find the active TX, its status and whether it was started by the Container.

        TransactionManager tm = AgTransactionManager.getTransactionManager();
        Transaction trans = null;
        int status = Status.STATUS_UNKNOWN;  
        boolean isContainerStartedTx = false;
    
        try
        {
		    trans = tm.getTransaction();
            // The status is captured here, ahead of the rollback marking below, because the
            // client-facing exception type depends on the state at entry. If no transaction
            // context is registered for the transaction, isContainerStartedTx stays false.
            status = tm.getStatus();

		    if (trans != null)
            {
			    AgoTransactionContext tctx = getTransactionContext(trans);

			    if (tctx != null)
                {
				    isContainerStartedTx = tctx.isContainerStartedTransaction();

            	}
            }
        }
        catch (Exception x)
        {
            // Log this exception in the EJB Level Debugger, if it is enabled.
            AgoEJB2Debug.traceException(x);
        }

    	// Destroy the Session Bean or Delete the Entity if they exist because
    	// this is a Component Call Back Exception and not an Application Exception.

        AmbryThread.getCurrentSession().getAgiServer().errlog("Callback Method Exception: " + ex);

        // The bean is destroyed before the transaction is marked, and this happens whether or not
        // any transaction exists.
        ctxt.destroyBean();

        try
        {
            // Rollback this TX, even if if it was started by the Container.

        	if (trans != null)
            {
                trans.setRollbackOnly();
            }
        }
        catch (SystemException x)
        {
            // Log this exception in the EJB Level Debugger, if it is enabled.
            AgoEJB2Debug.traceException(x);

            // If marking rollback fails, the method returns at once with message 10 and skips the
            // rollback-type decision below.
            return new EJBException(EJBUtil.buildMessage( EJB2Rsrc.ERR_FAILED_GLOBAL_TRANS_SETROLLBACK, AgoEJB2Debug.getStackTrace(x), ctxt.getBeanInfo().getBeanClassName()), x );
        }

        // The status was read before setRollbackOnly, so STATUS_ACTIVE here means the transaction
        // was active when the exception arrived. Only a transaction that exists, was active and
        // was not started by the container turns into a TransactionRolledbackLocalException. Every
        // other case goes back as an EJBException. An EJBException is returned unchanged, a
        // RemoteException becomes its cause, and a Throwable that is not an Exception gets a null
        // cause.
        if (!isContainerStartedTx && (trans != null) && (status == Status.STATUS_ACTIVE))
        {
            // Return this exception to the client
            return new TransactionRolledbackLocalException( Misc.getStackTrace (ex));
        }
        else
        {
            // Return this exception to the client
	        if (ex instanceof RemoteException)
                return new EJBException (AgoEJB2Debug.getStackTrace (ex), (RemoteException)ex);
    	    else 
                return (ex instanceof EJBException) ? ((EJBException)ex) :
                    new EJBException (AgoEJB2Debug.getStackTrace (ex), (ex instanceof Exception) ? (Exception) ex : null);
        }
    }



    public void handleTimerEvent(Object data, long time)
    {
        // The fired timer is forgotten first so that restartTimerIfNeeded can register a new one.
        m_timer = null;

        timeoutStatefulSessionBeans(time);

        restartTimerIfNeeded();
    }



    /**
     * A usage drop does nothing. A rise to level 3 passivates all stateful beans, and any other
     * rise passivates only the old ones. Reclaim is always requested.
     */
    public void notifyUsageChange(int oldUsage, int newUsage)
    {
        // Only try to do something if the usage has increased.

        if (newUsage > oldUsage)
        {
            // If the usage has increased to the critical point, try to passivate everything.
            // Otherwise, try to passivate the old beans.

            tryPassivateSessionBeans((newUsage == 3), true);
        }
    }



    /**
     * Cache the given Local or Remote Home into the container's list of managed objects. 
     *
     * @param home the Bean Home object instance to be cached.
     * 
     */
    private void putHome(AgoHome home)
    {
        // ArrayList equality compares contents, so a freshly built [beanName, jarFileName] list
        // finds the stored entry.
        ArrayList compositeKey = new ArrayList(2);
        compositeKey.add(home.getBeanInfo().getBeanName());
        compositeKey.add(home.getBeanInfo().getJarFileName());

        Object[] homes = (Object[])m_homes.get(compositeKey);
        
        if (homes == null)
        {
            homes = new Object[2];
            m_homes.put(compositeKey, homes);
        }

        // Slot 0 holds the local home and slot 1 the remote home. Adding a second home of the same
        // kind replaces the first.
        if (home instanceof AgiLocalHome)
            homes[0] = home;
        else
            homes[1] = home;

        restartTimerIfNeeded();
    }



    /**
     * Remove the EJB Local Home bean interface from this container.
     *
     * @param home is the Home bean interface object instance to be purged from this container.
     *             Container shortcuts will be deleted for this object.        
     */
    public synchronized void removeHome(AgiLocalHome home)
    {
        AgoRemoteLocalBeanInfo info = (AgoRemoteLocalBeanInfo)((AgoHome)home).getBeanInfo();

        String homeName = info.getLocalJNDIName();
        // A home with no local JNDI name leaves the maps and counters untouched.
        if ((homeName == null) || (homeName.length() <= 0))
            return;

        // This key must match getLocalJNDILookupName, or the entry will not be found and removed.
        m_localHomes.remove(new StringBuffer("EJBLocalHome/").append(homeName).toString());

        ArrayList key = new ArrayList(2);
        key.add(info.getBeanName());
        key.add(info.getJarFileName());

        Object[] homes = (Object[])m_homes.get(key);
        homes[0] = null;

	    m_stats.inc(AgoEjb2ContainerStats.EJBHOME_REMOVE);
	    m_stats.dec(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
	    info.incJarStats(AgoEjb2JarStats.EJBHOME_REMOVE);
	    info.decJarStats(AgoEjb2JarStats.EJBHOME_ACTIVE);
    }
    


    /**
     * Remove the EJB Remote Home bean interface from this container.
     *
     * @param home the Bean Home object instance to purge from this server.
     * @param wasUndeployed indicates if unbinding was because of an undeploy.
     *
     * @exception RemoteException
     */
    public synchronized void removeHome(AgiRemoteHome home, boolean wasUndeployed) throws RemoteException
    {  
        AgoRemoteLocalBeanInfo info = (AgoRemoteLocalBeanInfo)((AgoHome)home).getBeanInfo();

        // Unbind the name used by the Home.

        String jndiLookupName = info.getRemoteJNDIName();
        // The thread's context class loader is switched to the bean's loader for the naming calls.
        // The finally block restores it, including on the early return for an empty name.
        Thread myThread = Thread.currentThread();
        ClassLoader originalLoader = myThread.getContextClassLoader();
        myThread.setContextClassLoader(info.getClassLoader());

        try
        {
            if ((jndiLookupName == null) || (jndiLookupName.length() <= 0))
                return;
    
            if (m_ctx == null)
            {
                if ( NamingManager.hasInitialContextFactoryBuilder() ) 
                {
                    m_ctx = new InitialContext();
                }
                else 
                {
                    Hashtable env = new Hashtable();
                    env.put("java.naming.factory.url.pkgs", "com.syrorio.srv.jndi");
                    m_ctx = new InitialContext(env);
                }
            }

            // Lookup the CosNaming Context.

            Context cosCtx = (Context)m_ctx.lookup(getRemoteJNDILookupName((String)null));

            // Unbind the CosNaming objref from our name.

            cosCtx.unbind(jndiLookupName);

            // Unbind if we are in a cluster.

            Context clusterCtx = AgClusterMgr.getClusterNameContext();
            // The cluster binding is removed only on undeploy. shutdown passes false, so a
            // shutdown leaves the cluster name bound.
            if (wasUndeployed)
            { 
                if (clusterCtx != null)
                    clusterCtx.unbind(jndiLookupName);
            }

            ArrayList key = new ArrayList(2);
            key.add(info.getBeanName());
            key.add(info.getJarFileName());

            Object[] homes = (Object[])m_homes.get(key);
            homes[1] = null;

            // Destroy the POA associated with this Home/Bean Factory, unless it is the RootPOA.

            org.omg.PortableServer.POA homePOA = home.getHomePOA();
            // The root POA serves every bean and must never be destroyed. When the home lives on
            // it, only the bean POA is destroyed.
            if (!homePOA.equals(m_rootPOA))
            {
                homePOA.destroy(true,true);
            }
            else
            {
                // Don't destroy the RootPOA, destroy the bean POA instead.

                org.omg.PortableServer.POA beanPOA = home.getBeanPOA();
                beanPOA.destroy(true, true);
            }

	        m_stats.inc(AgoEjb2ContainerStats.EJBHOME_REMOVE);
	        m_stats.dec(AgoEjb2ContainerStats.EJBHOME_ACTIVE);
	        info.incJarStats(AgoEjb2JarStats.EJBHOME_REMOVE);
	        info.decJarStats(AgoEjb2JarStats.EJBHOME_ACTIVE);
        }
        catch (NamingException x)
        {
            // Log this exception in the EJB Level Debugger, if it is enabled.
            AgoEJB2Debug.traceException(x);
        }
        finally 
        {
            myThread.setContextClassLoader(originalLoader);
        }
    }

    
    
    /**
     * Remove the MDB.
     *
     * @param mdbBase the Bean being purged from this server.
     * 
     */
    public void removeMessageBase(AgoEJBMessageBase mdbBase)
    {
        AgoMessageBeanInfo info = (AgoMessageBeanInfo)mdbBase.getBeanInfo();

        // The counters are updated before the JMS cleanup runs, and the bean stays in m_msgBases.
        m_stats.inc(AgoEjb2ContainerStats.EJBMSGBASE_REMOVE);
        m_stats.dec(AgoEjb2ContainerStats.EJBMSGBASE_ACTIVE);
        info.incJarStats(AgoEjb2JarStats.EJBMSGBASE_REMOVE);
        info.decJarStats(AgoEjb2JarStats.EJBMSGBASE_ACTIVE);

        // Perform JMS cleanup to release JMS resources
        mdbBase.doJMSCleanup();
    }

    

    public void removeTransaction(Transaction trans)
    {	
        if (trans != null)
        {
            m_transactions.remove(trans);
        }
    }



    private synchronized void restartTimerIfNeeded()
    {
        // A new timer is registered only while at least one bean is indexed. With no homes the
        // polling stops until this is called again.
        if (m_timer == null && !m_homes.isEmpty())
        {
            startTimer();
        }
    }



    /** 
     * Shutdown the container.
     * 
     * This will unbind all homes and remove all message beans.
     */
    public synchronized void shutdown() throws NamingException, RemoteException
    {
        Iterator iter = m_homes.values().iterator();

        while (iter.hasNext())
        {
            Object homes[] = (Object[])iter.next();

            Object home = homes[0];

            if (home != null)
                removeHome((AgiLocalHome)home);

            home = homes[1];

            if (home != null)
                removeHome((AgiRemoteHome)home, false);

            // Removing through the values iterator deletes the entry from m_homes after both
            // removeHome calls have cleared its slots. The removeHome methods are synchronized on
            // the same monitor, which this thread already holds.
            iter.remove();
        }

        Iterator msgIter = m_msgBases.iterator();

        while (msgIter.hasNext())
        {
            removeMessageBase((AgoEJBMessageBase)msgIter.next());
            // removeMessageBase does not touch m_msgBases, so the entry is removed here.
            msgIter.remove();
        }
    }



    private synchronized void startTimer()
    {
        if (m_timer == null)
        {
            m_timer = m_server.getTimer().registerTimer(g_timerPollRate, this, null);
        }
    }



    private synchronized void stopTimer()
    {
        if (m_timer != null)
        {
            m_server.getTimer().recallTimer(m_timer);
        }

        m_timer = null;
    }



    private synchronized void timeoutStatefulSessionBeans(long sinceTime)
    {
        AgConnection conn = null;

        try
        {
            Iterator iter = m_homes.values().iterator();

            while (iter.hasNext())
            {
                Object[] homes = (Object[])iter.next();

                AgiLocalHome lochome =  (AgiLocalHome)homes[0];
                AgiRemoteHome remhome = (AgiRemoteHome)homes[1];

                // Only distribute to stateful session beans who care.

                if ((lochome instanceof AgoStatefulSessionHome) ||
                    (remhome instanceof AgoStatefulSessionHome))
                {
                    AgoStatefulSessionHome sessHome = null;

                    // When a bean has both a local and a remote home, only the local one is
                    // called, so its beans are handled once per pass.
                    if (lochome != null)
                        sessHome = (AgoStatefulSessionHome) lochome;
                    else
                        sessHome = (AgoStatefulSessionHome) remhome;

                    // Stateful session beans are timed out in this way on every tick, at 10-minute
                    // intervals.
                    sessHome.timeoutStatefulSessionBeans(sinceTime);
                }
            }

            long now = System.currentTimeMillis();

            // Stored-object cleanup runs on the first tick that comes at least one hour after the
            // previous cleanup. For example, with a cleanup at 12:00 and ticks every 10 minutes,
            // the next one runs at the 13:00 tick or later.
            if (now >= (m_prevSessBeanCleanupTime + g_sessBeanCleanupPeriod))
            {
                Timestamp prevCleanup = new Timestamp(m_prevSessBeanCleanupTime);

                // The time is advanced before the delete, so a failed delete is not retried until
                // the next period. Objects older than the previous cleanup time are deleted.
                m_prevSessBeanCleanupTime = now;

                // Delete old stored session bean objects.

                conn = AgWebbaseMgr.getWebbaseMgr().getWebmaster().getConnection();

                SessBeanHelper.deleteOldObjects(conn, prevCleanup);
            }
        }
        catch (Exception ex)
        {
            // Log this exception in the EJB Level Debugger, if it is enabled.
            AgoEJB2Debug.traceException(ex);

            // Any exception ends the pass, and homes not yet visited wait for the next tick. The
            // connection is always released in finally.
            m_server.log(ex);
        }
        finally
        {
            if (conn != null)
                AgWebbaseMgr.getWebbaseMgr().getWebmaster().releaseConnection(conn);
        }
    }




    private synchronized void tryPassivateSessionBeans(boolean allBeans, boolean reclaim)
    {
        try
        {
            Iterator iter = m_homes.values().iterator();
    
            while (iter.hasNext())
            {
                Object homes[] = (Object[])iter.next();
    
                AgiLocalHome lochome =  (AgiLocalHome)homes[0];
                AgiRemoteHome remhome = (AgiRemoteHome)homes[1];

                // Only distribute to stateful session beans who care.

                if ((lochome instanceof AgoStatefulSessionHome) ||
                    (remhome instanceof AgoStatefulSessionHome))
                {
                    AgoStatefulSessionHome sessHome = null;

                    if (lochome != null)
                        sessHome = (AgoStatefulSessionHome) lochome;
                    else
                        sessHome = (AgoStatefulSessionHome) remhome;

                    // This uses the same local-before-remote choice as the timeout pass, so each
                    // bean is asked only once.
                    sessHome.tryPassivateSessionBeans(allBeans, reclaim);
                }
            }
        }
        catch (Exception ex)
        {
            // Log this exception in the EJB Level Debugger, if it is enabled.
            AgoEJB2Debug.traceException(ex);

            m_server.log(ex);
        }
    }

}
