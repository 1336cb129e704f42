package com.syrorio.srv.ejb2.base;

import com.syrorio.jbroker.api.cluster.ClusterPolicy;
import com.syrorio.jbroker.api.security.CSIv2.SecurityPolicy;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.UUID;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.ejb2.csiv2.AgoCsiv2Info;
import com.syrorio.srv.ejb2.util.EJBUtil;

import java.io.PrintStream;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBObject;
import javax.ejb.EnterpriseBean;

/**
 * Extends AgoBeanInfo to add information only relevant to beans which
 * have remote and/or local interfaces.
 * 
 * @see com.syrorio.srv.ejb2.base.AgoBeanInfo
 */
public class AgoRemoteLocalBeanInfo extends AgoBeanInfo
{
    /**
     * m_ejbHome is the container-side home object; m_ejbHomeStub is what a client receives. Both
     * are assigned only through their setters.
     */
    private EJBHome m_ejbHome;
    private EJBHome m_ejbHomeStub;                  /* visible to client */
    private EJBLocalHome m_ejbLocalHome;
    private EJBObject m_ejbObjectImpl;
    private String m_primaryKeyClassName;
    private String m_remoteHomeInterfaceName;
    private String m_remoteHomeGeneratedName;
    private String m_remoteComponentInterfaceName;
    private String m_remoteComponentGeneratedName;
    private String m_localHomeInterfaceName;
    private String m_localHomeGeneratedName;
    private String m_localComponentInterfaceName;
    private String m_localComponentGeneratedName;

    private String m_localJNDIName;
    private String m_remoteJNDIName;
    /**
     * The OID is taken from the EJBHomeUUID property, or else generated on the first
     * getRemoteHomeOID call.
     */
    private byte[] m_remoteHomeOID;

    private Class m_beanClass;
    private Class m_localHomeInterfaceClass;
    private Class m_localHomeGeneratedClass;
    private Class m_localComponentInterfaceClass;
    private Class m_localComponentGeneratedClass;
    private Class m_remoteHomeInterfaceClass;
    private Class m_remoteHomeGeneratedClass;
    private Class m_remoteComponentInterfaceClass;
    private Class m_remoteComponentGeneratedClass;

    private AgoCsiv2Info m_csiInfo;
    /**
     * The pool is not assigned in this class. initializePool checks it for null, while
     * getFreeContext, putFreeContext and the home setters use it directly.
     */
    protected AgoEJBContextPool m_ctxtPool;
    
    private HashMap m_beanReferences;


    /**
     * Constructs init. data which describes what this bean "looks"
     * like to a client.  A bean can implement one, or more,
     * interfaces, and that knowledge is built here.
     * 
     * @param container       The EJB container instance.
     * @param roleMap         Initialized role map.
     * @param rolesArray      The roles of the bean type.
     * @param deploymentInfo  The container-specific deployment description
     *                        information (in a MetaData format).
     * @param cl              The classloader used to load the bean's classes.
     * 
     * @see java.util.HashMap
     * @see java.lang.String
     * @see com.syrorio.rt.util.MetaData
     */
    public AgoRemoteLocalBeanInfo(AgoEJB2Container container, HashMap roleMap, 
            String[] rolesArray, MetaData deploymentInfo, ClassLoader cl) 
        throws AgoUnrecoverableSystemException 
    {
        // super runs first; m_beanClassName is an inherited field filled in here.
        super(container, roleMap, rolesArray, deploymentInfo, cl);
                
        // Every key is optional, and a missing key leaves the field null. A bean with no remote
        // view, for example, keeps all remote names null.
        m_primaryKeyClassName = deploymentInfo.getStringValue("EJBPrimaryKeyClass", null);
        m_beanClassName = deploymentInfo.getStringValue("EJBBeanClass", null);
        m_remoteHomeInterfaceName = deploymentInfo.getStringValue("EJBRemoteHomeInterfaceClass", null);
        m_remoteHomeGeneratedName = deploymentInfo.getStringValue("EJBRemoteHomeGeneratedClass", null);
        m_remoteComponentInterfaceName = deploymentInfo.getStringValue("EJBRemoteComponentInterfaceClass", null);
        m_remoteComponentGeneratedName = deploymentInfo.getStringValue("EJBRemoteComponentGeneratedClass", null);
        m_localHomeInterfaceName = deploymentInfo.getStringValue("EJBLocalHomeInterfaceClass", null);
        m_localHomeGeneratedName = deploymentInfo.getStringValue("EJBLocalHomeGeneratedClass", null);
        m_localComponentInterfaceName = deploymentInfo.getStringValue("EJBLocalComponentInterfaceClass", null);
        m_localComponentGeneratedName = deploymentInfo.getStringValue("EJBLocalComponentGeneratedClass", null);
        m_localJNDIName = deploymentInfo.getStringValue("EJBLocalJndiName", null);
        m_remoteJNDIName = deploymentInfo.getStringValue("EJBRemoteJndiName", null);

        // Only a UUID-typed property is accepted here; any other type fails the cast.
        UUID homeUUID = (UUID) deploymentInfo.getProperty("EJBHomeUUID");
        if (homeUUID != null)
            m_remoteHomeOID = homeUUID.toByteArray();
        
        deploymentInfo.getIntValue("EJBBeanSecVersion", 2);
        AgiHttpd server = container.getServer();
        // The CSIv2 description is always created, so getCSIClusterPolicy and dump can rely on
        // m_csiInfo.
        m_csiInfo = new AgoCsiv2Info(server, 
            container.getSecurityCurrent(), deploymentInfo, 
            server.getSecurityPolicyMgr().getLocalToCsiv2RealmMap());

        // The bean class is always loaded. Each remote or local group is loaded only when its home
        // interface name is present, and then all four names of that group are loaded. Any
        // ClassNotFoundException goes to EJBUtil.throwEJBException with code 0.
        try {
            m_beanClass = cl.loadClass(m_beanClassName);
            if (m_remoteHomeInterfaceName != null) {
                m_remoteHomeInterfaceClass = cl.loadClass(m_remoteHomeInterfaceName);
                m_remoteHomeGeneratedClass = cl.loadClass(m_remoteHomeGeneratedName);
                m_remoteComponentInterfaceClass = cl.loadClass(m_remoteComponentInterfaceName);
                m_remoteComponentGeneratedClass = cl.loadClass(m_remoteComponentGeneratedName);
            }            
            if (m_localHomeInterfaceName != null) {
                m_localHomeInterfaceClass = cl.loadClass(m_localHomeInterfaceName);
                m_localHomeGeneratedClass = cl.loadClass(m_localHomeGeneratedName);
                m_localComponentInterfaceClass = cl.loadClass(m_localComponentInterfaceName);
                m_localComponentGeneratedClass = cl.loadClass(m_localComponentGeneratedName);
            }
        } catch (ClassNotFoundException cnfe) {
            EJBUtil.throwEJBException(EJB2Rsrc.ERR_LOADING_CLASS, cnfe);
        }
     }


    /**
     * Dumps this bean description's state.
     * 
     * @param out  The stream to use.
     */
    public void dump(PrintStream out)
    {
        out.println("Bean deployment info");
        out.println("  local JNDI name:  "+getLocalJNDIName());
        out.println("  remote JNDI name: "+getRemoteJNDIName());
        out.println("  bean name:        "+getBeanName());
        out.println("  JAR file name:    "+getJarFileName());
        out.println("  bean class:       "+getBeanClassName());
        out.println("  local component");
        out.println("    interface: "+getLocalComponentInterfaceName());
        out.println("    class: "+getLocalComponentGeneratedName());
        out.println("  local home");
        out.println("    interface: "+getLocalHomeInterfaceName());
        out.println("    class: "+getLocalHomeGeneratedName());
        out.println("  remote component");
        out.println("    interface: "+getRemoteComponentInterfaceName());
        out.println("    class: "+getRemoteComponentGeneratedName());
        out.println("  remote home");
        out.println("    interface: "+getRemoteHomeInterfaceName());
        out.println("    class: "+getRemoteHomeGeneratedName());
        // getRemoteHomeOID generates and stores an OID if none exists, so dumping also fixes the
        // OID.
        byte[] oid = getRemoteHomeOID();
        if (oid != null) {
            out.println("    OID: ");
            // Bytes are printed sign-extended with no separators or newline. For example, 0x0a
            // prints "a" and -128 prints "ffffff80", and the next line continues on the same
            // output line.
            for (int i = 0; i < oid.length; i++)
                out.print(Integer.toHexString(oid[i]));
        }
        out.println("  bean managed txn: "+isBeanManagedTransaction());
        out.println("  is session:       "+isSessionBean());
        // Session beans report the stateless flag; all others report the primary key class.
        if (isSessionBean())
            out.println("  stateless:        "+isStatelessBean());
        else
            out.println("  primary key cls:  "+getPrimaryKeyClassName());
        out.println("  lenient security: "+m_lenientSecurity);
        out.println("  acl specified:    "+m_aclSpecified);
        out.println("  method count:     "+m_methodCount);
        if (m_environment != null)
            m_environment.DEBUGDump(out);
        if (m_csiInfo != null)
            m_csiInfo.dump(out);
    }


    /**
     * Returns the class type of the bean
     * 
     * @return The class of the bean.
     */
    public Class getBeanClass()
      { return(m_beanClass); }


    /**
     * String name of the bean class
     */
    public String getBeanClassName() {
        return(m_beanClassName);
    }

    
    /**
     * Returns the CSIv2 cluster policy of the bean.
     */
    public ClusterPolicy getCSIClusterPolicy()  {
        return(m_csiInfo.getClusterPolicy());
    }
    
    
    /**
     * Returns the CSIv2 security policy of the bean.
     */
    public SecurityPolicy getCSISecurityPolicy() throws com.syrorio.jbroker.api.security.SecurityException {
        // The policy is looked up through the server using m_csiInfo, and the debug dump at level
        // 8 follows the lookup.
        SecurityPolicy res = 
            (SecurityPolicy) m_container.getServer().getSecurityPolicy(m_csiInfo);
        
        if (AgoEJB2Debug.isDebug(m_beanName, AgoEJB2Debug.EJB_SECURITY)) {
            System.out.println("AgoCsiv2Info.getSecurityPolicy for "+m_beanName);
            if (m_csiInfo != null)
                m_csiInfo.dump(System.out);
        }

        return(res);
    }


    /**
     * Returns the remote home container-specific bean object.
     *
     * @return The container-specific bean object.
     */
    public EJBHome getEJBHome() {
        return(m_ejbHome);
    }

    
    /**
     * Returns the remote home stub of the bean.
     * 
     * @return The stub for the bean home.
     */
    public EJBHome getEJBHomeStub()
      { return(m_ejbHomeStub); }


    /**
     * Returns the local home container-specific bean object.
     *
     * @return The container-specific bean object.
     */
    public EJBLocalHome getEJBLocalHome() {
        return(m_ejbLocalHome);
    }

    
    /**
     * Returns the remote component implementation object
     * 
     * @return The remote component object
     */
    public EJBObject getEJBObjectImpl()
        { return m_ejbObjectImpl; }


    /**
     * Returns a free context from the context pool of this bean.
     * 
     * @return The free EJBContext for this bean.
     */
    public AgoEJBContext getFreeContext()
    throws CreateException {
        return(m_ctxtPool.getFreeContext());
    }


    /**
     * Returns the local component implementation object class
     * 
     * @return The local component object class
     */
    public Class getLocalComponentGeneratedClass()
      { return(m_localComponentGeneratedClass); }


    /**
     * Returns the local component generated class name
     * 
     * @return The local component generated class name
     */
    public String getLocalComponentGeneratedName()
      { return(m_localComponentGeneratedName); }
    

    /**
     * Returns the local component interface object class
     * 
     * @return The local component object class
     */
    public Class getLocalComponentInterfaceClass()
      { return(m_localComponentInterfaceClass); }


    /**
     * Returns the local component interface name
     * 
     * @return The local component object interface
     */
    public String getLocalComponentInterfaceName()
      { return(m_localComponentInterfaceName); }


    /**
     * Returns the local home generated class.
     * 
     * @return The class.
     */
    public Class getLocalHomeGeneratedClass()
      { return(m_localHomeGeneratedClass); }


    /**
     * Returns the rootname of the local home generated class.
     * 
     * @return The name of the class.
     */
    public String getLocalHomeGeneratedName()
      { return(m_localHomeGeneratedName); }


    /**
     * Returns the Java class object for the EJB local home interface.
     * 
     * @return The class object for the home interface.
     */
    public Class getLocalHomeInterfaceClass()
      { return(m_localHomeInterfaceClass); }


    /**
     * Returns the rootname of the local home class.
     * 
     * @return The name of the class.
     */
    public String getLocalHomeInterfaceName()
      { return(m_localHomeInterfaceName); }


    /**
     * Returns the name under which the local home is bound to.
     * 
     * @return The JNDI name to retrieve this bean from a local home over JNDI.
     */
    public String getLocalJNDIName()
      { return(m_localJNDIName); }


    /**
     * Returns the primary key class name for the EJB bean.
     * 
     * @return The class name of the primary key.
     */
    public String getPrimaryKeyClassName()
      { return(m_primaryKeyClassName); }


    /**
     * Returns the remote component implementation object class
     * 
     * @return The remote component object class
     */
    public Class getRemoteComponentGeneratedClass()
      { return(m_remoteComponentGeneratedClass); }


    /**
     * Returns the remote component generated class name
     * 
     * @return The remote component generated class name
     */
    public String getRemoteComponentGeneratedName()
      { return(m_remoteComponentGeneratedName); }
    

    /**
     * Returns the remote component interface object class
     * 
     * @return The remote component object class
     */
    public Class getRemoteComponentInterfaceClass()
      { return(m_remoteComponentInterfaceClass); }


    /**
     * Returns the remote component interface name
     * 
     * @return The remote component object interface
     */
    public String getRemoteComponentInterfaceName()
      { return(m_remoteComponentInterfaceName); }


    /**
     * Returns the remote home generated class.
     * 
     * @return The class.
     */
    public Class getRemoteHomeGeneratedClass()
      { return(m_remoteHomeGeneratedClass); }


    /**
     * Returns the rootname of the remote home generated class.
     * 
     * @return The name of the class.
     */
    public String getRemoteHomeGeneratedName()
      { return(m_remoteHomeGeneratedName); }


    /**
     * Returns the Java class object for the EJB remote home interface.
     * 
     * @return The class object for the home interface.
     */
    public Class getRemoteHomeInterfaceClass()
      { return(m_remoteHomeInterfaceClass); }


    /**
     * Returns the rootname of the remote home class.
     * 
     * @return The name of the class.
     */
    public String getRemoteHomeInterfaceName()
      { return(m_remoteHomeInterfaceName); }


    /**
     * Returns the object id (oid) of the remote home.
     * 
     * @return The byte array representing the object identity of a remote home.
     */
    public byte[] getRemoteHomeOID()
    {
        /* if null just generate on the fly */
        if (m_remoteHomeOID == null) {
            // Once generated, the same array is kept in the field and returned on every later
            // call. Callers get the field itself, so changes to the array are visible to later
            // callers.
            UUID homeUUID = UUID.generate();
            m_remoteHomeOID = homeUUID.toByteArray();
        }

        return(m_remoteHomeOID);
    }


    /**
     * Returns the name under which the remote home is bound to.
     * 
     * @return The JNDI name to retrieve this bean from a remote home over JNDI.
     */
    public String getRemoteJNDIName()
      { return(m_remoteJNDIName); }


    /**
     * Initializes the context pool, if there is one.
     */
    public void initializePool()
    {
        // Without a pool, this does nothing.
        if (m_ctxtPool != null)
            m_ctxtPool.initializePool();        
    }

    /**
     * Returns true if this bean is a session bean.
     *
     * @return True If this is a session bean
     */
    public boolean isSessionBean()
        { return(false); }


    /**
     * Returns true or false indicating if the bean is stateless, stateful or
     * is an entity bean.
     *
     * @return True - when the bean is stateless.
     */
    public boolean isStatelessBean()
        { return(false); }

    
    /**
     * Return this remote instance reference to the context pool
     * 
     * @param ctxt    The context to be returned to the pool.
     * @param bean    The bean implementation to be returned.
     */
    public void putFreeContext(AgoEJBContext ctxt, EnterpriseBean bean)
      { m_ctxtPool.putFreeContext(ctxt, bean); }

    
    /**
     * Sets the bean's home (the default implementation.)
     * 
     * @param ejbHome The bean's home.
     */
    public void setEJBHome(EJBHome ejbHome) {
        m_ejbHome = ejbHome;
        
        // A home that implements AgiPooledContextFactory becomes the pool's context factory. When
        // both homes implement it, whichever setter runs last wins.
        if (ejbHome instanceof AgiPooledContextFactory)
            m_ctxtPool.setContextFactory((AgiPooledContextFactory)ejbHome);
    }
    
    
    /**
     * Sets the stub for the remote home interface
     * 
     * @param ejbHomeStub     The client-side home stub.
     */
    public void setEJBHomeStub(EJBHome ejbHomeStub)
        { m_ejbHomeStub = ejbHomeStub; }


    /**
     * Sets the bean's local home (the default implementation.)
     * 
     * @param ejbLocalHome The bean's local home.
     */
    public void setEJBLocalHome(EJBLocalHome ejbLocalHome) {
        m_ejbLocalHome = ejbLocalHome;
        
        // This uses the same rule as setEJBHome, and it overwrites any factory set by the remote
        // home.
        if (ejbLocalHome instanceof AgiPooledContextFactory)
            m_ctxtPool.setContextFactory((AgiPooledContextFactory)ejbLocalHome);
    }


    /**
     * Sets the remote implementation component interface
     * 
     * @param ejbObject the remote implementation object
     */
    public void setEJBObjectImpl(EJBObject ejbObject)
        { m_ejbObjectImpl = ejbObject; }
}
