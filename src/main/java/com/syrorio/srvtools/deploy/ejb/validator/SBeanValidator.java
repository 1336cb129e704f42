package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;
import static com.syrorio.srvtools.deploy.ejb.validator.ValidatorRsrc.*;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Validator class for session beans
 *
 */
class SBeanValidator extends BeanValidatorBase implements EJBDPConstants {

	/**
	 * Constructor
	 * 
	 * @param bvi The BeanValidateInfo
	 * @param result The results
	 */
	public SBeanValidator(BeanValidateInfo bvi, AgoValidatorResult result) {
		super(bvi, result);
	}

	/**
	 * Ensure that methods in the given interface are declared and implemented
	 * in the bean.
	 * 
	 * @param spec Specification number
	 * @param methodMap Map of declared bean methods by name
	 * @param iface The interface class
	 */
	private void implementsMethods(String spec, HashMap methodMap, Class<?> iface) {

		// A null interface means the bean declares no such component interface, so there is
		// nothing to match.
		if (iface == null) {
			return;
		}

		// Get public methods from interface
		String sSection = "7.10.4";
		Method[] methodArray = getMethods(iface, null);
		int numMeths = methodArray.length;

		for (int i = 0; i < numMeths; i++) {
			Method meth = methodArray[i];

			// Get the Class that declares the method
			Class<?> cl = meth.getDeclaringClass();

			// Don't check javax.ejb.EJBObject or javax.ejb.EJBLocalObject
			if (cl.getName().startsWith("javax.ejb.EJB")) {
				continue;
			}

			// Try find method with same name in method map
			String methName = meth.getName();
			// Map values are lists because overloaded methods share one name key.
			ArrayList<Method> list = (ArrayList<Method>) methodMap.get(methName);

			boolean foundit = false;

			if (list != null) {
				// For each candidate method in the list, check parameters,
				// return type, and exceptions
				int l = list.size();

				for (int j = 0; j < l; j++) {
					// Get the method and compare to the interface's
					Method candidate = list.get(j);

					// The first candidate that matches wins. Later overloads with the same
					// signature are not checked.
					if (methodsEqual(meth, candidate)) {
						// Validate the bean method's signature
						validateBusinessMethod(sSection, candidate);
						throwIsSuperSet(spec, meth, candidate);
						foundit = true;
						break;
					}
				}

				// If found, skip to next method
				if (foundit) {
					continue;
				}
			}

			// Else we announce the error to the handler
			handleErrorMessage(spec, NEED_METHOD_ERR, methName, null);
		}
	}

	/**
	 * Ensure that each create() method on the home interface has a matching
	 * ejbCreate() method on the bean class.
	 */
	protected void matchCreate(String spec, Method[] ejbCreateMethods, Method[] clientCreateMethods) {
		// Without a home interface there are no create() methods to match.
		if (clientCreateMethods == null) {
			return;
		}

		// For each create() on client interface, find matchCreate ejbCreate() on bean
		int numCreates = clientCreateMethods.length;

		for (int i = 0; i < numCreates; i++) {
			Method client = clientCreateMethods[i];

			boolean foundit = false;

			// A null ejbCreate array is treated as empty, so every create() is reported unmatched.
			// validateEJBCreate reports the missing ejbCreate separately.
			int l = ejbCreateMethods == null ? 0 : ejbCreateMethods.length;

			for (int j = 0; j < l; j++) {
				// Method on the bean class
				Method beanMethod = ejbCreateMethods[j];

				// Compare to the create parts of the interface
				if (ejbMethodsEqual(client, beanMethod)) {
					throwIsSuperSet(spec, client, beanMethod);
					foundit = true;
					break;
				}
			}

			// if we didn't find the create() method on the ejbCreate() list,
			// we report the same
			if (!foundit) {
				handleErrorMessage(spec, MATCH_METHOD_ERR, client.getName(), "ejbCreate");
			}
		}
	}

	/**
	 * Validate modifiers for the business method
	 * 
	 * @param spec The specification number
	 * @param method The method to check
	 */
	private void publicNonStaticFinalMethod(String spec, Method method) {

		// Each modifier check reports on its own, so a public static final method yields two
		// messages.
		int modifiers = method.getModifiers();
		String methName = method.getName();

		if (!Modifier.isPublic(modifiers)) {
			handleErrorMessage(spec, NOT_PUBLIC_ERR, methName, null);
		}

		if (Modifier.isFinal(modifiers)) {
			handleErrorMessage(spec, IS_FINAL_ERR, methName, null);
		}

		if (Modifier.isStatic(modifiers)) {
			handleErrorMessage(spec, IS_STATIC_ERR, methName, null);
		}
	}

	/**
	 * Whether a transaction attribute can be set on the given method.
	 */
	protected boolean txnAttributeSettable(Method meth) {
		// Session beans might have home and/or interface
		Class<?> cl = meth.getDeclaringClass();
		String clName = cl.getName();

		// Methods inherited from javax.ejb.EJBObject can't have TransactionAttributes
		if (clName.equals("javax.ejb.EJBObject")) {
			return false;
		}

		// Ditto for javax.ejb.EJBLocalObject
		if (clName.equals("javax.ejb.EJBLocalObject")) {
			return false;
		}

		// isAssignableFrom is true when cl is the home itself or one of its supertypes, such as
		// javax.ejb.EJBHome. That excludes both declared and inherited home methods.
		if (m_remoteHome != null && cl.isAssignableFrom(m_remoteHome)) {
			return false;
		}

		if (m_localHome != null && cl.isAssignableFrom(m_localHome)) {
			return false;
		}

		return true;
	}

	/**
	 * Validate the session bean's interfaces and bean class.
	 */
	public void validateBean() {

		String sSection = "7.10.1";

		// We must have either remotehome or localhome defined and implemented.
		if (m_remoteHome == null && m_localHome == null) {
			handleErrorMessage(sSection, NEED_ONE_ERR, "home interface", null);
		}

		// Homes are checked before component interfaces, and the bean class is checked last, which
		// fixes the order of reported messages.
		validateRemoteHome();
		validateLocalHome();

		// We must have either remote or local interfaces defined and implemented.
		if (m_remoteInterface == null && m_localInterface == null) {
			handleErrorMessage(sSection, NEED_ONE_ERR, "component interface", null);
		}

		validateRemoteInterface();
		validateLocalInterface();

		validateBeanClass();
	}

	/**
	 * Validate the bean class.
	 */
	protected void validateBeanClass() {
		// Session beans have two possible component ifaces, plus homes and beans

		String sSection = "7.10.2";

		// m_beanClass must be non-null here, because getName is called unconditionally.
		String clBeanName = m_beanClass.getName();

		// Check that the bean implements the correct interface
		if (!implementsInterface(m_beanClass, "javax.ejb.SessionBean")) {
			handleErrorMessage(sSection, IMPLEMENTS_ERR, clBeanName, "javax.ejb.SessionBean");
		}

		// Check that bean class is public
		if (!isPublic(m_beanClass)) {
			handleErrorMessage(sSection, NOT_PUBLIC_ERR, clBeanName, null);
		}

		// Check that the bean class is not abstract
		if (isAbstract(m_beanClass)) {
			handleErrorMessage(sSection, IS_ABSTRACT_ERR, clBeanName, null);
		}

		// Check that the bean class is not final
		if (isFinal(m_beanClass)) {
			handleErrorMessage(sSection, IS_FINAL_ERR, clBeanName, null);
		}

		// Check that the bean class has a no-arg constructor
		if (!hasPublicNoArgConstructor(m_beanClass)) {
			handleErrorMessage(sSection, NO_ARG_CONSTRUCTOR_ERR, clBeanName, null);
		}

		// Check that the bean does not have a finalize() method
		if (hasFinalizeMethod(m_beanClass)) {
			handleErrorMessage(sSection, FINALIZE_ERR, clBeanName, null);
		}

		// Check that the bean does not implement the remote or local
		// home interfaces
		if (m_remoteHome != null) {
			String remoteClientName = m_remoteHome.getName();

			if (implementsInterface(m_beanClass, remoteClientName)) {
				// This is a warning, not an error. If the bean implements both homes, it is issued
				// twice.
				handleWarningMessage(sSection, NO_BEAN_INTERFACE_WARN);
			}
		}

		if (m_localHome != null) {
			String localClientName = m_localHome.getName();

			if (implementsInterface(m_beanClass, localClientName)) {
				handleWarningMessage(sSection, NO_BEAN_INTERFACE_WARN);
			}
		}

		// Validate create methods
		validateCreates();

		// Validate bean methods
		validateBusinessMethods();
	}

	/**
	 * Validate that a business method is public, non-static and non-final,
	 * does not declare RemoteException and does not begin with ejb
	 * 
	 * @param spec The specification number
	 * @param ejbMethod The method on the bean being examined
	 */
	private void validateBusinessMethod(String spec, Method ejbMethod) {
		// Check if method is public, not static and not final
		publicNonStaticFinalMethod(spec, ejbMethod);

		// Check if method can throw RemoteException 
		if (throwsRemoteException(ejbMethod)) {
			// RemoteException on a bean method is only a warning here. validateLocalMethods
			// reports the same message as an error for local interfaces.
			handleWarningMessage(spec, NO_REMOTE_EX_ERR, ejbMethod.getName(), null);
		}

		// Ensure that business methods don't start with "ejb" 
		if (ejbMethod.getName().startsWith("ejb")) {
			handleErrorMessage(spec, EJB_BUSINESS_METHODNAME_ERR, ejbMethod.getName(), null);
		}
	}

	/**
	 * Validate business methods
	 */
	protected void validateBusinessMethods() {
		// Make a map of all public methods on bean class
		HashMap<String, ArrayList<Method>> beanClassMethodMap = new HashMap<String, ArrayList<Method>>();
		// Methods are keyed by name, so implementsMethods compares overloads by signature.
		fillMethodsMap(m_beanClass, beanClassMethodMap);

		// Make sure that the bean class implements the component interface methods
		implementsMethods("7.10.5", beanClassMethodMap, m_remoteInterface);
		implementsMethods("7.10.7", beanClassMethodMap, m_localInterface);
	}

	/**
	 * Validate the create() methods of a home interface.
	 */
	protected void validateCreate(String spec, Method[] clientCreateMethods, Class<?> localInterface) {
		// For each create() on the home interface check exceptions and return type
		if (clientCreateMethods == null) {
			return;
		}

		int numCreates = clientCreateMethods.length;

		for (int i = 0; i < numCreates; i++) {
			// Method on the home interface
			Method clientMeth = clientCreateMethods[i];

			// Methods must throw CreateException
			if (!throwsException(clientMeth, "javax.ejb.CreateException")) {
				handleErrorMessage(spec, CREATE_EX_ERR, clientMeth.getName(), clientMeth.getName());
			}

			// Return type 
			Class<?> cl = clientMeth.getReturnType();

			// localInterface is whichever component interface pairs with the home: the remote
			// interface for the remote home and the local one for the local home.
			if (!cl.equals(localInterface)) {
				handleErrorMessage(spec, BAD_RETURN_ERR, cl.getName(), null);
			}
		}
	}

	/**
	 * Validate the create() methods of the homes and the bean's ejbCreate() methods.
	 */
	protected void validateCreates() {
		// Make a list of all ejbCreate() methods
		Method[] ejbCreate = getMethods(m_beanClass, "ejbCreate");
		// Each block runs only when getMethods returns a non-null array for that home.
		Method[] clientCreates = getMethods(m_remoteHome, "create");

		if (clientCreates != null) {
			validateCreate("7.10.6", clientCreates, m_remoteInterface);
			matchCreate("7.10.6", ejbCreate, clientCreates);
		}

		clientCreates = getMethods(m_localHome, "create");

		if (clientCreates != null) {
			validateCreate("7.10.8", clientCreates, m_localInterface);
			matchCreate("7.10.8", ejbCreate, clientCreates);
		}

		// This runs even with no homes, so a bean with no ejbCreate is always reported.
		validateEJBCreate(ejbCreate);
	}

	/**
	 * Validate the session bean's deployment plan element.
	 */
	public void validateDeploymentPlan(Element sessionDD) {
		boolean foundone = false;

		// getChildTextTrim returns null only when the child element is absent. An empty element
		// yields "" and still counts as present.
		String value = sessionDD.getChildTextTrim("beanJNDIName");

		if ((value != null)) {
			foundone = true;
		}

		value = sessionDD.getChildTextTrim("beanLocalJNDIName");

		if ((value != null)) {
			foundone = true;
		}

		if (!foundone) {
			// Reported against the element itself, with no specification section.
			m_result.handleErrorMessage(null, sessionDD, NEED_ONE_ERR, "beanJNDIName or beanLocalJNDIName", null);
		}

		value = sessionDD.getChildTextTrim("timeout");

		if (value != null) {
			try {
				// Values such as "0" or "-5" are flagged. Values such as "5s" or "3000000000"
				// (beyond int range) throw and are reported with the exception message.
				int t = Integer.parseInt(value);

				if (t <= 0) {
					m_result.handleErrorMessage(null, sessionDD, BAD_TIMEOUT_WARN, value, null);
				}
			} catch (NumberFormatException nfe) {
				m_result.handleErrorMessage(null, sessionDD, CAUGHT_EX_ERR, nfe.getMessage(), null);
			}
		}

		// The inherited checks run after the session-specific ones, so their messages follow.
		super.validateDeploymentPlan(sessionDD);
	}

	/**
	 * Validate EJB Create methods
	 * 
	 * @param ejbCreateMethods of methods on the bean class
	 */
	protected void validateEJBCreate(Method[] ejbCreateMethods) {
		String sSection = "7.10.3";

		// Reported once, and no per-method checks follow.
		if (ejbCreateMethods == null) {
			handleErrorMessage(sSection, MISSING_METHOD_ERR, "ejbCreate", null);
			return;
		}

		// Validate modifiers, parameters etc for the ejbCreate methods
		int numMeths = ejbCreateMethods.length;

		for (int i = 0; i < numMeths; i++) {
			// ejbCreate() method on the bean class
			Method createMethod = ejbCreateMethods[i];

			publicNonStaticFinalMethod(sSection, createMethod);

			// MUST not throw RemoteException
			if (throwsRemoteException(createMethod)) {
				handleWarningMessage(sSection, NO_REMOTE_EX_ERR, createMethod.getName(), null);
			}

			// Void.TYPE is the class object for primitive void, so any ejbCreate with a return
			// value is flagged.
			if (Void.TYPE != (createMethod.getReturnType())) {
				handleErrorMessage(sSection, NOT_RETURN_NULL_ERR, createMethod.getName(), null);
			}
		}
	}

	/**
	 * Validate the local home interface. The home interface must extend
	 * EJBLocalHome and throws no RemoteExceptions. The create methods must
	 * return the local interface class
	 */
	protected void validateLocalHome() {
		if (m_localHome == null) {
			return;
		}

		String sSection = "7.10.8";

		// Interface must extend something...
		if (!extendsInterfaces(m_localHome, "javax.ejb.EJBLocalHome")) {
			handleErrorMessage(sSection, EXTENDS_ERR, m_localHome.getName(), "javax.ejb.EJBLocalHome");
		}

		validateLocalMethods(sSection, m_localHome);
	}

	/**
	 * Validate the local interface. Throws no RemoteExceptions.
	 */
	protected void validateLocalInterface() {
		if (m_localInterface == null) {
			return;
		}

		String sSection = "7.10.7";

		// Interface must extend something...
		if (!extendsInterfaces(m_localInterface, "javax.ejb.EJBLocalObject")) {
			handleErrorMessage(sSection, EXTENDS_ERR, m_localInterface.getName(), "javax.ejb.EJBLocalObject");
		}

		validateLocalMethods(sSection, m_localInterface);
	}

	/**
	 * Validate methods; no method may throw RemoteException
	 */
	private void validateLocalMethods(String specsSection, Class<?> iface) {
		// Get all global public methods from the interface
		Method[] methods = getMethods(iface, null);

		int numMeths = methods.length;

		for (int i = 0; i < numMeths; i++) {
			Method meth = methods[i];

			// Local interfaces and local homes must not declare RemoteException, so here it is an
			// error rather than the warning given for bean methods.
			if (throwsRemoteException(meth)) {
				handleErrorMessage(specsSection, NO_REMOTE_EX_ERR, meth.getName(), null);
			}
		}
	}

	/**
	 * Validate the home interface. The home interface must extend 
	 * EJBHome and all its methods must throw RemoteException.
	 */
	protected void validateRemoteHome() {
		if (m_remoteHome == null) {
			return;
		}

		String spec = "7.10.6";

		// Interface must extend something...
		if (!extendsInterfaces(m_remoteHome, "javax.ejb.EJBHome")) {
			handleErrorMessage(spec, EXTENDS_ERR, m_remoteHome.getName(), "javax.ejb.EJBHome");
		}

		validateRemoteMethods(spec, m_remoteHome);
	}

	/**
	 * Validate remote interface. All methods must throw RemoteException.
	 */
	protected void validateRemoteInterface() {
		if (m_remoteInterface == null) {
			return;
		}

		String sSection = "7.10.5";

		// Interface must extend something...
		if (!extendsInterfaces(m_remoteInterface, "javax.ejb.EJBObject")) {
			handleErrorMessage(sSection, EXTENDS_ERR, m_remoteInterface.getName(), "javax.ejb.EJBObject");
		}

		validateRemoteMethods(sSection, m_remoteInterface);
	}

	/**
	 * Validate methods all methods must throw RemoteException
	 */
	private void validateRemoteMethods(String specsSection, Class<?> iface) {
		// Get all global public methods from the interface
		Method[] methods = getMethods(iface, null);

		int numMeths = methods.length;

		for (int i = 0; i < numMeths; i++) {
			Method meth = methods[i];

			// Every remote method, including inherited ones, must declare RemoteException.
			if (!throwsRemoteException(meth)) {
				handleErrorMessage(specsSection, REMOTE_EX_ERR, meth.getName(), null);
			}
		}
	}
}
