/*
 * Wraps a bean's deployment metadata and answers questions about it; most getters read one named
 * entry from that metadata on each call. The constructor does the work that is done once. It
 * builds the environment metadata and turns each access-control entry into a per-method principal
 * list and run-as principal. Methods without their own entry get the default entry, and referenced
 * bean names are mapped to JNDI names. checkAccessToMethod and getRunAsPrincipal then index those
 * per-method arrays by method ID, and isCallerInRole matches role names against the client
 * principals given at construction.
 */
package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.security.AgPrincipal;

import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
Bean deployment information. This is a front-end to convert the
request-module-EJB deployment info structure to something more
useful.
**/
public class AgoEJBBeanInfo 
{

private MetaData     m_deploymentInfo;
private AgiEJBContainer    m_container;
/**
 * Number of bean methods, read with 0 as the fallback; it sizes m_methodAcl and m_runAs, and when
 * it is 0 both access checks and run-as lookups are skipped.
 */
private int          m_methodCount;
private MetaData     m_environment;

// security information
private AgoEJBPrincipalList   m_defaultAcl;
private Principal       m_defaultRunAs;
/**
 * Indexed by method ID; after construction a slot is null only when the default list is null as
 * well.
 */
private AgoEJBPrincipalList[] m_methodAcl;
private Principal[]     m_runAs;

/**
 * Maps a referenced bean name to its JNDI name; stays null when the metadata lists no referenced
 * beans.
 */
private HashMap<String, String>       m_beanReferences;

// these are the option of the client user, so we need these 
// in order to do "isCallerInRole" checks.
private Principal[] m_principals;
private String[] m_roles;

/**
 * Set as soon as any access-control entry is read, even one that yields a null list, so that
 * methods left without a list are denied unless security is lenient.
 */
private boolean          m_aclSpecified;
private boolean          m_lenientSecurity;


/**
 * Both arrays are sized by m_methodCount before the entries are read, so every EJBMethodIndex
 * other than -1 must be below that count.
 */
public AgoEJBBeanInfo(AgiEJBContainer container,
                           Principal[] clientPrincipals,
                           String[] clientRoles,
                           MetaData deploymentInfo)
  throws AgoUnrecoverableSystemException
{
    m_container = container;
    m_principals = clientPrincipals;
    m_roles = clientRoles;
    m_deploymentInfo = deploymentInfo; 
    m_methodCount = m_deploymentInfo.getIntValue("EJBMethodCount",0);
    
    // The environment must exist before the user-transaction flag is stored in it; the flag comes
    // from EJBTransactionType through isBeanManagedTransaction.
    m_environment = 
       AppEnvMetaDataConverter.processEnvironmentMeta(m_container.getServer(), 
                                                      m_deploymentInfo);
    
    // Add supports user transactions flag to organizational properties
    m_environment.setProperty("SupportsUserTransaction", 
                              new Boolean(isBeanManagedTransaction()));

    m_lenientSecurity = m_deploymentInfo.getBooleanValue("EJBLenientSecurity",false);

    // the security information
    MetaData acls = m_deploymentInfo.getTypedMetaData("EJBAccessControlList",false);
    m_methodAcl = new AgoEJBPrincipalList[m_methodCount];
    m_runAs = new Principal[m_methodCount];

    // now we iterate through the acl list
    // passing each node to an AgoEJBPrincipalList for processing
    Enumeration nodes = new MetaDataTypeEnumeration(acls, "EJBAccessControlEntry", 
                                                    false, false, true);
    while (nodes.hasMoreElements()) {
      MetaData methodNode = (MetaData)nodes.nextElement();
      // A fallback of -1 makes an entry without an index act as the default for all methods.
      int methodIndex = methodNode.getIntValue("EJBMethodIndex",-1);

      // -1 means default for all methods.
        int []acl = methodNode.getIntArrayValue("EJBIdentities");
        // Null when the entry lists no identities or no client principals were given; the fill
        // loop below then replaces a null list with the default list.
        AgoEJBPrincipalList methodAcl = getAcl(acl, clientPrincipals);

      // The fallback -2 means no run-as identity, so getRunAsPrincipal falls back to the caller's
      // principal.
      int runAsIdentity = methodNode.getIntValue("EJBIdentity",-2);
      Principal runAs = getRunAsIdentity(runAsIdentity,clientPrincipals);

      // default for all methods found
      if (methodIndex == -1) {
        m_defaultAcl = methodAcl;
        m_defaultRunAs = runAs;
      }
      else {
        m_methodAcl[methodIndex] = methodAcl;
        m_runAs[methodIndex] = runAs;
      }
      m_aclSpecified = true;
    }

    // now set-up any methods who didn't get a acl
    for (int i=0;i<m_methodCount;i++)
      if (null == m_methodAcl[i]) {
          m_methodAcl[i] = m_defaultAcl;
          m_runAs[i] = m_defaultRunAs;
      }
    
    // references to other beans
    String[] beanNames = m_deploymentInfo.getStringArrayValue("EJBReferencedBeans");
    // Without referenced beans m_beanReferences stays null, which getForeignBeanJNDIName treats as
    // no mapping.
    if (beanNames==null) return;
    
    String[] beanJNDI = m_deploymentInfo.getStringArrayValue("EJBReferencedBeanJNDIs");
    m_beanReferences = new HashMap<String, String>();
    for (int i=0; i<beanNames.length; i++) {
        // Names and JNDI names are paired by position, so name i maps to JNDI entry i.
        m_beanReferences.put(beanNames[i], beanJNDI[i]);
    }
}
/**
 * Checks that the given principal may invoke the given method.
 */
public void checkAccessToMethod(int methodID, Principal prin)
  throws AccessRightsViolation
{
    // With no methods declared the arrays are empty, so no check is made at all.
    if (m_methodCount==0) return;
    AgoEJBPrincipalList list = m_methodAcl[methodID];
    if (null != list) {
        list.checkAccess(prin);
    }
    else {
        // lenient security and security is specified at the method level.
        if (m_aclSpecified && !m_lenientSecurity) {
            throw new AccessRightsViolation(EJBRsrc.getIC().getString(EJBRsrc.ERR_ACCESS_DENIED));
        }
    }
}

public void dump(PrintStream out) {
    dump(out, m_container.debugLevel());
}

public void dump(PrintStream out, int debugLevel) {
    // Level 0 prints nothing; levels above 1 also print laziness, method count and the
    // environment.
    if (debugLevel==0) return;
    out.println("Bean deployment info");
    out.println("  JNDI name:        "+getJNDIName());
    out.println("  bean name:        "+getBeanName());
    out.println("  JAR file name:    "+getJarFileName());
    out.println("  bean class:       "+getBeanClassName());
    out.println("  remote interface: "+getRemoteInterfaceName());
    out.println("  home interface:   "+getHomeInterfaceName());
    out.println("  bean managed txn: "+isBeanManagedTransaction());
    out.println("  reentrant:        "+isBeanReentrant());
    out.println("  is session:       "+isSessionBean());
    if (isSessionBean())
        out.println("  stateless:        "+isStatelessBean());
    else
        out.println("  primary key cls:  "+getPrimaryKeyClassName());
    out.println("  lenient security: "+m_lenientSecurity);
    out.println("  acl specified:    "+m_aclSpecified);
    if (debugLevel>1) {
      out.println("  is bean lazy:     "+isBeanLazy());
      out.println("  method count:     "+m_methodCount);
      m_environment.DEBUGDump(out);
    }
}

/**
 * Each identity is an index into principals; identities {2, 0} give a list of principals[2] and
 * principals[0], and an index whose principal is null aborts construction.
 */
private AgoEJBPrincipalList getAcl(int[] identities, Principal[] principals)
  throws AgoUnrecoverableSystemException 
{
  if (identities == null || identities.length == 0 || principals == null)
    return null;

  Principal[] prins = new Principal[identities.length];
  for (int i=0; i< prins.length; i++) 
  {
    int identity = identities[i];
    prins[i] = principals[identity];
    if (prins[i] == null)
          throw new AgoUnrecoverableSystemException(EJBRsrc.getIC().buildMessage(EJBRsrc.ERR_NO_PRINCIPAL,String.valueOf(identity),null));
  }
  return new AgoEJBPrincipalList(prins);
}

public String getBeanClassName() {
    return m_deploymentInfo.getStringValue("EJBImplementationClass");
}

/**
 * Built from the server host and the JNDI name, with a fixed scheme and an RMI path segment
 * between them.
 */
public String getBeanName() {
    return "sssw://"+m_container.getServer().getHost()+"/RMI/"+
      m_deploymentInfo.getStringValue("EJBJndiName");
}

public int[] getCipherSuites() {
    return m_deploymentInfo.getIntArrayValue("EJBCipherSuites");
}

public AgiEJBContainer getContainer() {
    return m_container;
}

public com.syrorio.rt.util.MetaData getDataset(String name)
{
  return m_deploymentInfo.findChildIgnoreCase("DataSet","Name",name);
}

public Properties getEnvironment() {
    return null;
}

public MetaData getEnvironmentMeta() {
    return m_environment;
}

public String getForeignBeanJNDIName(String foreignBeanLabel) {
    if (null == m_beanReferences) {
        return null;
    }
    return m_beanReferences.get(foreignBeanLabel);
}



public String getHomeInterfaceName() {
    return m_deploymentInfo.getStringValue("EJBHomeInterfaceClass");
}

public String getHomeObjectClassName() {
    return m_deploymentInfo.getStringValue("EJBHomeObjectClass");
}

public String getJNDIName() {
    return m_deploymentInfo.getStringValue("EJBJndiName");
}

public String getJarFileName() {
    return m_deploymentInfo.getStringValue("EJBBeanLocation");
}

public int getMaxPoolSize() {
    return m_deploymentInfo.getIntValue("EJBMaxPoolSize", 500);
}

public String getObjectClassName() {
    return m_deploymentInfo.getStringValue("EJBObjectClass");
}

public String getPrimaryKeyClassName() {
    return m_deploymentInfo.getStringValue("EJBPrimaryKeyClass");
}

public String getRemoteInterfaceName() {
    return m_deploymentInfo.getStringValue("EJBRemoteInterfaceClass");
}

// -2: no run-as identity; -1: the current session's principal;
// otherwise an index into the principals.
private Principal getRunAsIdentity(int runAs, Principal[] principals)
  throws AgoUnrecoverableSystemException
{
  Principal prin;
  // Only explicit indexes are checked; a null slot or a Group is refused, because a run-as
  // identity must be a single principal.
  if (runAs ==  -2) 
    prin = null;
  else if (runAs == -1) 
    prin = AgWebbaseMgr.getSession().getPrincipal();
  else 
  {
    prin = principals[runAs];
    if (null == prin)
        throw new AgoUnrecoverableSystemException(EJBRsrc.getIC().buildMessage(EJBRsrc.ERR_NO_PRINCIPAL,String.valueOf(runAs),null));
      else if (prin instanceof Group)
        throw new AgoUnrecoverableSystemException(EJBRsrc.getIC().buildMessage(EJBRsrc.ERR_NO_PRINCIPAL,prin.getName(),null));
  }
  return prin;
}

public Principal getRunAsPrincipal(int methodID, Principal clientPrincipal) {
    // Run-as identities are per method; when none is set, the client principal runs the method
    // unchanged.
    if (m_methodCount==0) return clientPrincipal;
    Principal prin = m_runAs[methodID];
    if (null==prin) prin = clientPrincipal;
    return prin;
}

public int getSessionBeanTimeout() {
    return m_deploymentInfo.getIntValue("EJBSessionTimeout", -1) ;
}

public int getStateType() {
    return m_deploymentInfo.getIntValue("EJBSessionType", 
     1);
}

public boolean isBeanLazy() {
    return m_deploymentInfo.getBooleanValue("EJBLazyBeanLoad", false) ;
}

public boolean isBeanManagedPersistence() {
    int type = m_deploymentInfo.getIntValue("ContainerManaged", 
		1);
    // Only the value 0 means bean-managed; the fallback 1 makes the answer false.
    return type == 0;
}

public boolean isBeanManagedTransaction() {
    int type = m_deploymentInfo.getIntValue("EJBTransactionType", 
    1);
    // Only 0 means bean-managed; this value also feeds the SupportsUserTransaction environment
    // property.
    return type == 0;
}

public boolean isBeanReentrant() {
    return m_deploymentInfo.getBooleanValue("EJBReentrant", false) ;
}

boolean isCallerInRole(final Principal principal, final String rolename)
{
  // Any missing input means no role match rather than an error.
  if (m_principals == null || m_roles == null || principal == null || rolename == null) {
            return false;
  }
  
  // m_roles holds pairs of role name and principal index
  for (int i = 0, count = m_roles.length; i < count; i+=2) {
    // Every pair with a matching role name is tried, so a role can grant several principals; with
    // roles {"admin","3"}, "admin" is checked against principals[3].
    if (rolename.equals(m_roles[i])) {
        int pid = -1;
        try{
            // A non-numeric index leaves pid at -1, and that pair is skipped.
            pid = Integer.parseInt(m_roles[i+1]);
        }catch(NumberFormatException ex){
            //Nothing to do, considered as false
        }
        if(pid != -1 && m_principals[pid] != null) {
            if(AgPrincipal.checkPrincipal(principal, m_principals[pid])) {
                return true;
            }
        }
    }
  }

  return false;
}

public boolean isRecoverableBean()
{
  return m_deploymentInfo.getBooleanValue("RecoverableBean", false);
}

public boolean isSessionBean() {
    int type = m_deploymentInfo.getIntValue("EJBBeanType", -1) ;
    // Only 0 marks a session bean; the fallback -1 means an entity bean, and dump then prints the
    // primary key class.
    return type == 0;
}

public boolean isStatelessBean() {
    int state = getStateType();
    // The fallback state type 1 means stateful, so any other value counts as stateless.
    return state != 1;
}



}
