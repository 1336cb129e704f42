package com.syrorio.srv.ejb2.base;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.Misc;
import com.syrorio.shr.ejb2.util.AgoEJB2Debug;
import com.syrorio.srv.ambry.AccessRightsViolation;
import com.syrorio.srv.compctx.AgResourceReferences;
import com.syrorio.srv.ejb.AgoEJBPrincipalList;
import com.syrorio.srv.ejb2.util.EJBUtil;
import com.syrorio.srv.jndi.AppEnvMetaDataConverter;
import com.syrorio.srv.security.AgPrincipal;

import java.io.PrintStream;
import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Deployment settings for one bean, read once in the constructor: name, class, transaction type,
 * run-as identity, environment, resource references, bean references and per-method access control
 * lists.
 */
public abstract class AgoBeanInfo {

	protected final AgoEJB2Container  	m_container;
	protected final ClassLoader			m_beanClassLoader;
	protected final HashMap 			m_roleMap;
	protected AgResourceReferences 		m_resRefs;
	protected String 					m_beanName;
	protected String					m_beanClassName;
	protected Class 					m_beanClass;
	protected final String 				m_jarFileName;
	protected boolean                      m_isBeanManagedTransaction;

	/**
	 * The type of bean instance.
	 */
	protected int 					m_instanceType;

	protected AgiStatistics 		m_jarStats;
	protected AgiStatistics 		m_containerStats;

	protected int 					m_methodCount;

	protected MetaData	m_environment;	

	protected AgoEJBPrincipalList 			m_defaultAcl;
	protected Principal 					m_defaultRunAs;
	/**
	 * Indexed by method id from 0 to m_methodCount - 1; a null entry means the method has no ACL,
	 * not even a default one.
	 */
	protected AgoEJBPrincipalList[] 			m_methodAcl;
	/**
	 * Stays null until some access entry is marked unchecked.
	 */
	protected boolean[]					m_unchecked;  // Methods marked <unchecked />
	protected HashMap 					m_beanReferences;
	protected boolean 					m_aclSpecified;
	protected boolean						m_lenientSecurity;

	public AgoBeanInfo(
		AgoEJB2Container	container,
		HashMap		 	roleMap, 
		String[] 		rolesArray,
		MetaData 	deploymentInfo,
		ClassLoader		cl
	)
	throws AgoUnrecoverableSystemException 
	{
		m_container = container;
		m_roleMap = roleMap;

		// Get the method count.
		m_methodCount = deploymentInfo.getIntValue("EJBMethodCount", 0);
		m_beanClassLoader = cl;

		// Get the bean name.
		m_beanName = deploymentInfo.getStringValue("EJBName", null);
		// The name is required; every later step and the debug checks are keyed on it.
		if (m_beanName == null) {
			EJBUtil.throwEJBException(EJB2Rsrc.ERR_MISSING_EJBNAME);
		}

		// Transaction type 0 means bean managed.
		m_isBeanManagedTransaction = 
			(deploymentInfo.getIntValue("EJBTransactionType", -1) == 0);

		// Get the jar file name.
		m_jarFileName = deploymentInfo.getStringValue("EJBBeanLocation", null);

		// Get the bean class name.
		m_beanClassName = deploymentInfo.getStringValue("EJBBeanClass", null);

		// Find the "runas" identity.
		String runAsIdentity = deploymentInfo.getStringValue("J2EERunAsIdentity", null);
		if (runAsIdentity != null) {
			// The run-as role must map to exactly one principal, and that principal must be an
			// individual, not a Group.
			Principal[] p = (Principal[]) roleMap.get(runAsIdentity);
			if (p == null) {
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_NO_PRINCIPAL, runAsIdentity);
			}
			if (p.length != 1) {
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_SINGLE_PRINCIPAL);
			}
			m_defaultRunAs = p[0];
			if (m_defaultRunAs instanceof Group) {
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_SINGLE_PRINCIPAL);
			}
			if (AgoEJB2Debug.isDebug(m_beanName, AgoEJB2Debug.EJB_SECURITY)) {
				System.out.println(
				"Runas: " + m_defaultRunAs + " for bean: " + m_beanName);
			}
		}

		// Get the environment properties.
        m_environment = AppEnvMetaDataConverter.processEnvironmentMeta(m_container.getServer(), deploymentInfo);

		// Get any resource references.
        m_resRefs = AppEnvMetaDataConverter.processResourceRefMeta(deploymentInfo);

		// Put bean managed transaction flag into environment as a boolean.
		m_environment.setProperty("SupportsUserTransaction", isBeanManagedTransaction() ? Boolean.TRUE : Boolean.FALSE);

        // Get lenient security flag
        m_lenientSecurity = deploymentInfo.getBooleanValue("EJBLenientSecurity", false);

		// Get the access control lists.
		getAclList(deploymentInfo, rolesArray);

		// Get bean reference names.
		String[] referencedNames = deploymentInfo.getStringArrayValue("EJBReferencedBeans");
		if (referencedNames != null) {
			
			// Get the JNDI names that go with these bean names.
			String[] referencedJNDIs = deploymentInfo.getStringArrayValue("EJBReferencedBeanJNDIs");
			
			// Build a mapping between the bean reference name and the JNDI name (to be used later).
			m_beanReferences = new HashMap();
			// The JNDI array is paired with the names array by index.
			for (int i=0; i < referencedNames.length; i++) {
				m_beanReferences.put(referencedNames[i], referencedJNDIs[i]);
			}
			
		}

		// Dump bean.
		if (AgoEJB2Debug.isDebug(m_beanName, AgoEJB2Debug.EJB_PM_METADATA)) {
			dump();
			deploymentInfo.DEBUGDump();
		}
	}

	/**
	 * Verify whether or not a principal is able to call a specific method.
	 *
	 * @throws AccessRightsViolation	Thrown if the access isn't allowed.
	 */
	public void checkAccessToMethod(int method, Principal p) throws AccessRightsViolation {

		// With no methods, every call is allowed; m_methodAcl is empty here and could not be
		// indexed anyway.
		if (m_methodCount == 0) {
			return;	// Optimize for unmanaged beans.
		}

		// Get debug setting once for performance reasons.
		boolean isDebug = AgoEJB2Debug.isDebug(m_beanName, AgoEJB2Debug.EJB_SECURITY); 

		if (isDebug) {
			System.out.println(">>> checkAccessToMethod for "+p);
			System.out.println("      Bean Name: "+getBeanName());
			if (m_unchecked != null && m_unchecked[method]) {
				System.out.println("      method marked <unchecked>.");
			}
			System.out.println("      method id:        "+method);
			System.out.println("      lenient security: "+m_lenientSecurity);
		}

		// If the method is "unchecked" then access is automatically allowed. 
		if (m_unchecked != null && m_unchecked[method]) {
			return;
		}

		// The method id must lie between 0 and m_methodCount - 1.
		AgoEJBPrincipalList acl = m_methodAcl[method];
		if (acl != null) {

			// Dump all principals that will be checked.
			if (isDebug) {
				Principal[] list = acl.getPrincipals();
				if (list != null) {
					System.out.println("      allowed principals:");
					for (int loop=0; loop<list.length; loop++) {
						System.out.println("        "+list[loop]);
					}
				}
			}

			acl.checkAccess(p);  // throws AccessRightsViolation
		}
        else if (m_aclSpecified && !m_lenientSecurity) {
            //
            // There were ACLs specified for this bean but none for this method....
            //
            throw new AccessRightsViolation(
                EJBUtil.getString(EJB2Rsrc.ERR_ACCESS_DENIED));
        }
	}

	/**
	 * The statistics objects are set only through the setters, so those must be called before any
	 * inc or dec.
	 */
	public void decContainerStats(int key) {
		m_containerStats.dec(key);
	}

	public void decJarStats(int key) {
		m_jarStats.dec(key);
	}

	/**
	 * Dumps the current EJB information to system output.
	 */
	public void dump() {
		dump(System.out);
	}

	public abstract void dump(PrintStream out);

	/**
	 * Get the access control list for a a set of Identities.
	 *
	 * @return The list of principals who have access, or null if no identities are given.
	 */
	private AgoEJBPrincipalList getAcl(int[] identities, String[] rolesArray) 
		throws AgoUnrecoverableSystemException 
	{

		// A null result leaves the method without an ACL unless the default fills it in. Because
		// the caller still marks ACLs as specified, such calls are denied unless security is
		// lenient.
		if (identities == null || identities.length == 0) {
			return null;
		}
	
		// Get actual role list.
		int roleLength = 0;
		if (rolesArray != null) {
			roleLength = rolesArray.length;
		}

		// Get AgoEJBPrincipalList of all those roles.
		ArrayList principalList = new ArrayList();
		for (int loop=0, length=identities.length; loop<length; loop++) {

			// Get the role name and find the mapped principals.
			int roleIndex = identities[loop];
			// A role index past the end of the roles array is a deployment error.
			if (roleIndex >= roleLength) {
				EJBUtil.throwEJBException(EJB2Rsrc.ERR_NO_PRINCIPAL, null, null);
			}
			else {
				String role = rolesArray[roleIndex];
				Principal[] prins = (Principal[]) m_roleMap.get(role);

				// Sometimes this list is deliberately blank, so just ignore those.
				if (prins == null || prins.length == 0) {
					continue;
				}

				// Add to the ACL for this method.
				for (int j = 0; j< prins.length; j++) {
					principalList.add(prins[j]);
				}
			}
		}

		// If the list is blank, return a dummy list that won't match anybody.
		if (principalList.size() == 0) {
			return new AgoEJBPrincipalList(null);
		}

		// Build an array of principals.
		Principal[] list = new Principal[principalList.size()];
		list = (Principal[]) principalList.toArray(list);
		return new AgoEJBPrincipalList(list);
	}

	/**
	 * Get the list of access control lists for all the methods.
	 * Identities are indexes into the roles array; each role maps to principals through the role map.
	 */
	private void getAclList(MetaData deploymentInfo, String[] rolesArray) 
		throws AgoUnrecoverableSystemException 
	{
	
		// Get the access control list metadata.
		MetaData acls = deploymentInfo.getTypedMetaData("EJBAccessControlList", false);

		// Create the method access control lists (with all null set).
		m_methodAcl = new AgoEJBPrincipalList[m_methodCount];

		// Enumerate through the access control entries.
		Enumeration  e = new MetaDataTypeEnumeration(acls, "EJBAccessControlEntry", false, false, true);

		// Keep a cache of ACL's between methods that share the same ACL.
		PvACLCache aclCache = new PvACLCache();

		while (e.hasMoreElements()) {

			MetaData  ACE = (MetaData) e.nextElement();

			// Get method index.
			int method = ACE.getIntValue("EJBMethodIndex", -1);
			boolean unchecked = ACE.getBooleanValue("EJBUnchecked", false);
			 
			// Note that "unchecked" overrides all the identities, so store it separately and ignore identities.
			if (unchecked && method >= 0) {
				if (m_unchecked == null) {
					m_unchecked = new boolean[m_methodCount];
				}
				m_unchecked[method] = true;
				continue;
			}

			// Get the methods identities.  The 'null' doesn't refer to error values, it refers to "null ACL".
			AgoEJBPrincipalList acl = null;

			// Get the identity list and convert that into an ACL.
			int[] acl1 = ACE.getIntArrayValue("EJBIdentities");

			if (acl1 == null) {
				
				// assign an invalid array which won't match anything
				if (method == -1) {
					m_defaultAcl = new AgoEJBPrincipalList(null);
				}
				else {
					m_methodAcl[method] = new AgoEJBPrincipalList(null);
				}
				continue;
			}
			else {
				// Methods with the same identity array share one list; for example, two methods
				// with identities {0, 2} get the same object.
				acl = aclCache.get(acl1);
				if (acl == null) {
					acl = getAcl(acl1, rolesArray);
					aclCache.put(acl1, acl);
				}
			}

			// Each method has it's own set of identities.
			if (method == -1) {
				m_defaultAcl = acl;
			}
			else {
				m_methodAcl[method] = acl;
			}
			m_aclSpecified = true;  // Indicate ACL's were specified.
		}

		// Copy the default access control list into any methods not set.
		for (int method=0; method<m_methodCount; method++) {
			if (m_methodAcl[method] == null) {
				m_methodAcl[method] = m_defaultAcl;
			}
		}
	}

	public Class getBeanClass() {
		return m_beanClass;
	}

	public String getBeanClassName() {
		return m_beanClassName;
	}

	public String getBeanName() {
		return m_beanName;
	}

	public ClassLoader getClassLoader() {
		return m_beanClassLoader;
	}

	public AgoEJB2Container getContainer() {
		return m_container;
	}

	public MetaData getEnvironmentMeta() {
		return m_environment;
	}

	public int getInstanceType() {
		return m_instanceType;
	}

	public String getJarFileName() {
		return m_jarFileName;
	}

	public AgResourceReferences getResourceReferences() {
		return m_resRefs;
	}

	public Principal getRunAs() {
		return m_defaultRunAs;
	}

	public void incContainerStats(int key) {
		m_containerStats.inc(key);
	}

	public void incJarStats(int key) {
		m_jarStats.inc(key);
	}

	public boolean isBeanManagedTransaction() {
		return m_isBeanManagedTransaction;
	}

	boolean isCallerInRole(Principal principal, String roleName) {

		// A missing principal or role name counts as not in the role.
		if (principal == null || roleName == null) {
			return false;
		}
		Principal[] list = (Principal[]) m_roleMap.get(roleName);

		return AgPrincipal.checkPrincipal(principal, list);
	}

	public void setContainerStats(AgiStatistics s) {
		m_containerStats =  s;
	}

	public void setJarStats(AgiStatistics s) {
		m_jarStats     =  s;
	}

	/**
	 * Cache of Principal-Method-ACEs.  These can be shared between methods.
	 */
	class PvACLCache {

		private ArrayList m_list = new ArrayList(); 
		private ArrayList m_acls = new ArrayList(); 

		AgoEJBPrincipalList get(int[] which) {
			int length = m_list.size();
			for (int loop=0; loop<length; loop++) {
				if (Misc.equals(which, m_list.get(loop))) {
					return (AgoEJBPrincipalList) m_acls.get(loop);
				}
			}
			return null;  // Not found.
		}

		void put(int[] which, AgoEJBPrincipalList acls) {
			m_list.add(which);
			m_acls.add(acls);
		}
	}

}
