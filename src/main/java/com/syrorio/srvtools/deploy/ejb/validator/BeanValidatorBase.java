package com.syrorio.srvtools.deploy.ejb.validator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;

/**
 * Base class for the EJB bean validators.
 */
public abstract class BeanValidatorBase 
{
	/**
	 * java.rmi.RemoteException class name.
	 */
	protected static final String S_REMOTE_EXCEPTION = "java.rmi.RemoteException";
	
	/**
	 * java.lang.RuntimeException class name.
	 */
	protected static final String S_RUNTIME_EXCEPTION = "java.lang.RuntimeException";
	
	/**
	 * java.lang.Object class name.
	 */
	protected static final String S_OBJECT_CLASS = "java.lang.Object";
	
	/**
	 * Reference to the BeanValidateInfo.
	 */
	protected final BeanValidateInfo m_info;
	
	/**
	 * Remote Home Interface used for this bean.
	 */
	protected final Class m_remoteHome;

	/**
	 * Local Home Interface used for this bean.
	 */
	protected final Class m_localHome;

	/**
	 * Remote Interface used for this bean.
	 */
	protected final Class m_remoteInterface;
	
	/**
	 * Local Interface used for this bean.
	 */
	protected final Class m_localInterface;
	
	/**
	 * Actual Bean class.
	 */
	protected final Class m_beanClass;
	
	/**
	 * Primary Key Class.
	 */
	protected final Class m_pkClass;
	
	/**
	 * Validation result object where the result will be posted on.
	 */
	protected final AgoValidatorResult m_result;
	
	/**
	 * Map of methods used to filter certain methods from the bean.
	 * The key is a method name, the value is an ArrayList of all
	 * methods with that name that are defined in Home Interfaces, 
	 * remote, and local interfaces.
	 */
	protected final HashMap m_methods = new HashMap();
	
	/**
	 * Set of Roles that is defined in the Ejb Jar file.
	 */
	protected final HashSet m_roles = new HashSet();
	
	/**
	 * Creates a new BeanValidatorBase object.
	 * 
	 * @param info the BeanValidateInfo that provides access to data for
	 *        validation.
	 * @param result AgoValidatorResult object where the result must be
	 *        posted on.
	 */
	public BeanValidatorBase(BeanValidateInfo info, AgoValidatorResult result) 
	{
		m_info = info;
		// Assigned before the first checkForPackages call, because that call posts its error
		// through m_result.
		m_result = result;
		
		// get all interfaces. 
		m_remoteHome = info.getClass(BeanValidateInfo.R_HOME_IFACE);
		// Only the four interfaces are checked for a package; the bean class and primary key class
		// are not. A null interface is skipped inside checkForPackages.
		checkForPackages(m_remoteHome);
		
		m_localHome = info.getClass(BeanValidateInfo.L_HOME_IFACE);
		checkForPackages(m_localHome);
		
		m_remoteInterface = info.getClass(BeanValidateInfo.R_IFACE);
		checkForPackages(m_remoteInterface);
		
		m_localInterface = info.getClass(BeanValidateInfo.L_IFACE);
		checkForPackages(m_localInterface);
		
		m_beanClass = info.getClass(BeanValidateInfo.BEAN_CLASS);
		
		m_pkClass = info.getClass(BeanValidateInfo.PK_CLASS);
	}

	/**
	 * Adds a method in the method table.
	 * 
	 * @param method the method to be added.
	 */
	protected void addMethod(Method method) {
		addMethod(method, null);
	}

	/**
	 * Adds a method in the method table.
	 * 
	 * @param method the method to be added.
	 * @param which the kind of method (Home, LocalHome, Remote, Local)
	 */
	protected void addMethod(Method method, String which) {
		String name = method.getName();
		ArrayList list = (ArrayList)m_methods.get(name);
		if (list == null) {
			list = new ArrayList();
			m_methods.put(name, list);
		}
		// Entries are only appended. An overloaded name, or the same method reached through
		// several interfaces, gives several entries under one name, in insertion order.
		list.add(new PvMethodDefs(which, method));
	}

	/**
	 * Adds all methods of the interface in the method table.
	 * 
	 * @param iface the interface.
	 * @param which the kind of method (Home, LocalHome, Remote, Local)
	 */
	private void addMethods(Class iface, String which) {
		// A missing interface adds nothing. This also keeps a null array from getMethods out of
		// the loop below.
		if (iface == null)
			return;
		Method[] methods = getMethods(iface);
		int size = methods.length;
		for (int i = 0; i < size; ++i) {
			addMethod(methods[i], which);
		}
	}

	/**
	 * Checks a class to see if it has a package name.  Fails classes without packages.
	 * @param iface The class to check
	 */
	private void checkForPackages(Class iface)
	{
		if(iface == null)
			return;
			
		// getPackage returns null when no package is known for the class, for example a class in
		// the unnamed package.
		if(iface.getPackage() == null)
			
			//{validation6: Class ''{0}'' is missing a package name}
			m_result.handleErrorMessage(null, null, 6, iface.getName(), null);
	}
	
	/**
	 * Do the two methods pretty much match?
	 * 
	 * @param method a method to be compared.
	 * @param ejbMethod an ejb callback method or ejbXxx method, 
	 *        which is compared to the method.
	 * @return true, if equal false otherwise.
	 */
	public static boolean ejbMethodsEqual(Method method, Method ejbMethod) 
	{
		if (method == null || ejbMethod == null) {
			return false;
		}
		// Compare the names without the "ejbX" and "x" prefixes.
		String s = ejbMethod.getName().substring(4);
		// Example: ejbCreate gives "reate" and create gives "reate". The first letter of the base
		// name is skipped, so its case does not matter. The ejb name needs at least four
		// characters and the other at least one, or substring throws
		// StringIndexOutOfBoundsException.
		if (!(method.getName().substring(1)).equals(s)) {
			return false;
		}

		// Parameter types must match exactly. Return types and thrown exceptions are not compared.
		return matchParatemerTypes(method, ejbMethod);
	}
	
	/**
	 * Does this interface extend the specified interface?
	 * 
	 * @param iface the interface to check.
	 * @param base the inteface name it should extend from.
	 * @return true, if it does extend false otherwise. 
	 */
	public boolean extendsInterfaces(Class iface, String base) {
		if (iface == null)
			return false;

		try {
			// Loading through the bean's class loader matters, because isAssignableFrom is false
			// for a same-named class defined by another loader.
			ClassLoader classloader = m_info.getClassLoader();
			Class i = classloader.loadClass(base);
			return i.isAssignableFrom(iface);
		}
		catch (ClassNotFoundException e) {
			//{validation52: Class ''{0}'' cannot be found}
			handleErrorMessage(null, 52, base, null);
		}
		// Reached only after a failed lookup. A base that cannot be loaded counts as not extended,
		// and error 52 is posted.
		return false;
	}

	/**
	 * Fill a map with the methods.
	 * 
	 * @param cl the class whose methods are added to the map.
	 * @param map a map indexed by method names, each element
	 *        is an array list containing methods with the same
	 *        name.
	 */
	protected void fillMethodsMap(Class cl, HashMap map) {
		if (cl == null)
			return;

		// Collect all the methods of the remote and local interface
		// Check if they match any of the methods used in the methods map.
		Method[] methods = getMethods(cl, null);
		// getMethods includes inherited public methods, so methods declared in superinterfaces are
		// collected too.
		int size = methods.length;
		for (int i = 0; i < size; ++i) {
			Method m = methods[i];
			String name = m.getName();
			ArrayList list = (ArrayList)map.get(name);
			if (list != null) {
				int l = list.size();
				for (int j = 0; j < l; ++j) {
					if (methodsEqual((Method)list.get(j), m)) {
						//??? Put some warning here that this method is defined
						//??? also in at least one interface!
					}
				}
			} else {
				list = new ArrayList();
				map.put(name, list);
			}
			// Every method is appended, even when an equal one is already listed. A method
			// declared in both the remote and the local interface therefore appears twice.
			list.add(m);
		}
	}

	/**
	 * Return the validator info.
	 */
	BeanValidateInfo getBeanValidateInfo() {
		return m_info;
	}

	/**
	 * Collect all business methods of the remote and local interface.
	 * 
	 * @return a map indexed by method names, and a list containing 
	 *         methods from the remote and local interface.
	 *
	 * @see #fillMethodsMap
	 */
	protected HashMap getBusinessMethods() {
		HashMap map = new HashMap();

		// Remote methods go in before local ones, so remote entries come first within each name's
		// list.
		fillMethodsMap(m_remoteInterface, map);
		fillMethodsMap(m_localInterface, map);

		return map;
	}

	/** 
	 * Collects all methods of the specified interface and
	 * returns them back as an array. Note that the method 
	 * handles bad interface. Hence it is safe to call it 
	 * not knowing whether it is a bad interface or not.
	 * 
	 * @param cl the interface whose methods will be returned.
	 * @return the methods defined in the specified interface.
	 */
	public static Method[] getMethods(Class cl) 
	{
		return getMethods(cl, null);
	}

	/** 
	 * Collects all methods of the specified interface and
	 * returns them back as an array. Note that the method 
	 * handles bad interface. Hence it is safe to call it 
	 * not knowing whether it is a bad interface or not.
	 * 
	 * @param cl the interface whose methods will be returned.
	 * @param prefix prefix of the method string. If null,
	 *        all methods defined in the iface are returned.
	 * @return the methods defined in the specified interface.
	 */
	public static Method[] getMethods(Class cl, String prefix) 
	{
		if (cl == null)
			return null;

		// Class.getMethods returns public methods only, including inherited ones.
		Method[] methods = cl.getMethods();
		if (prefix == null) {
			// With no prefix, the array may be empty. A prefix that matches nothing returns null
			// instead, so callers must check for null.
			return methods;
		}

		ArrayList list = new ArrayList();
		int size = methods.length;
		for (int i = 0; i < size; ++i) {
			if (methods[i].getName().startsWith(prefix)) 
			{
				list.add(methods[i]);
			}
		}
		int size1 = list.size();
		if (size1 == 0)
			return null;
		Method[] m = new Method[size1];
		return (Method[])list.toArray(m);
	}

	/**
	 * Return the result.
	 */
	AgoValidatorResult getResult() {
		return m_result;
	}

	/**
	 * Stores an error message in the result table pointing to the
	 * standard.
	 * 
	 * @param spec the specification section pointing to the 
	 *        standard paragraph. Pass null, if there is no
	 *        such section in the standard.
	 * @param id the index of the message.
	 */
	protected void handleErrorMessage(String spec, int id) {
		m_result.handleErrorMessage(spec, null, id);
	}

	/**
	 * Stores an error message in the result table pointing to the
	 * standard.
	 * 
	 * @param spec the specification section pointing to the 
	 *        standard paragraph. Pass null, if there is no
	 *        such section in the standard.
	 * @param id the index of the message.
 	 * @param arg1 1st replacement argument.
 	 * @param arg2 2nd replacement argument.
	 */
	protected void handleErrorMessage(String spec, int id, 
		String arg1, String arg2)
	{
		m_result.handleErrorMessage(spec, null, id, arg1, arg2);
	}

	/**
	 * Stores an warning message in the result table pointing to the
	 * standard.
	 * 
	 * @param spec the specification section pointing to the 
	 *        standard paragraph. Pass null, if there is no
	 *        such section in the standard.
	 * @param id the index of the message.
	 */
	protected void handleWarningMessage(String spec, int id) {
		m_result.handleWarningMessage(spec, null, id);
	}

	/**
	 * Stores an warning message in the result table pointing to the
	 * standard.
	 * 
	 * @param spec the specification section pointing to the 
	 *        standard paragraph. Pass null, if there is no
	 *        such section in the standard.
	 * @param id the index of the message.
 	 * @param arg1 1st replacement argument.
 	 * @param arg2 2nd replacement argument.
	 */
	protected void handleWarningMessage(String spec, int id, String arg1, String arg2) {
		m_result.handleWarningMessage(spec, null, id, arg1, arg2);
	}

	/**
	 * Checks for the finalize method.
	 * 
	 * @param cl the class to be checked.
	 * @return true, if there is a finalize method defined.
	 */
	public static boolean hasFinalizeMethod(Class cl) 
	{
		// Each class up to, but not including, Object is searched for a declared finalize of any
		// visibility. The finalize declared by Object itself is not counted.
		for (Class c = cl; c != null && !S_OBJECT_CLASS.equals(c.getName()); c = c.getSuperclass()) {
			try {
				c.getDeclaredMethod("finalize", null);
				return true;
			}
			catch (NoSuchMethodException e) {
				// Not declared here; try the superclass.
			}
		}
		return false;
	}

	/**
	 * Check for a public no-arg constructor.
	 */
	public static boolean hasPublicNoArgConstructor(Class cl) 
	{
		try {
			// getConstructor with no parameter types finds only a public no-arg constructor.
			cl.getConstructor(null);
			return true;
		}
		catch (NoSuchMethodException e) {
			Constructor[] constructors = cl.getConstructors();
			if (constructors.length != 0) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Check if the class implements a particular interface.
	 * If null is passed in the iface argument, we simply return false.
	 */
	public static boolean implementsInterface(Class cl, String iface) 
	{
		if (iface == null)
			return false;

		// Walks the superclass chain. Names are compared as strings, so the result does not depend
		// on which loader defined the interface. Only the interfaces each class lists directly are
		// compared.
		for (; cl != null; cl = cl.getSuperclass()) {
			Class[] classes = cl.getInterfaces();
			int size = classes.length;
			for (int i = 0; i < size; ++i) {
				if (classes[i].getName().equals(iface))
					return true;
			}
		}
		return false;
	}

	/**
	 * Is the class abstract?
	 * 
	 * @param cl the class to be checked.
	 * @return true, if class is abstract
	 */
	public static boolean isAbstract(Class cl) {
		// cl must not be null. For an interface this is true, since interfaces carry the abstract
		// modifier.
		int modifiers = cl.getModifiers();
		return Modifier.isAbstract(modifiers);
	}

	/**
	 * Is the class final?
	 * 
	 * @param cl the class to be checked.
	 * @return true, if class is final.
	 */
	public static boolean isFinal(Class cl) {
		int modifiers = cl.getModifiers();
		return Modifier.isFinal(modifiers);
	}

	/**
	 * Is the method final?
	 * 
	 * @param method the method to be checked
	 * @return true, if method is final.
	 */
	public static boolean isFinal(Method method) {
		int modifiers = method.getModifiers();
		return Modifier.isFinal(modifiers);
	}

	/**
	 * Is the class public?
	 * 
	 * @param cl the class to be checked.
	 * @return true, if class is public.
	 */
	public static boolean isPublic(Class cl) {
		int modifiers = cl.getModifiers();
		return Modifier.isPublic(modifiers);
	}

	/**
	 * Is the method public?
	 * 
	 * @param method the method to be checked
	 * @return true, if method is public.
	 */
	public static boolean isPublic(Method method) {
		int modifiers = method.getModifiers();
		return Modifier.isPublic(modifiers);
	}

	/**
	 * Is the method static?
	 * 
	 * @param method the method to be checked
	 * @return true, if method is static.
	 */
	public static boolean isStatic(Method method) {
		int modifiers = method.getModifiers();
		return Modifier.isStatic(modifiers);
	}

	/**
	 * Creates a method string from method name and argument classes.
	 * 
	 * @param name method name
	 * @param args argument classes
	 * @return the method string
	 */
	protected String makeMethodString(String name, String[] args) {
		// Example: name "create" with args {"int", "java.lang.String"} gives "create(int,
		// java.lang.String)". Null args give "create()".
		StringBuffer sb = new StringBuffer(name);
		sb.append("(");
		if (args != null) {
			String appendix = "";
			int size = args.length;
			for (int i = 0; i < size; ++i) {
				sb.append(appendix);
				sb.append(args[i]);
				appendix = ", ";
			}
		}
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Match a method to a set of method names. We pass all the information
	 * about the method subject to the validation so it does its own matching.
	 * 
	 * @param name the method name to be looked for.
	 * @param args the argument classes.
	 * @param iface this argument is only used for Home and LocalHome interface.
	 *        Other classes pass null.
	 * @return the matched method.
	 */
	private Method matchMethod(String name, String[] args, String iface)
	{
		// The first entry whose match accepts the arguments wins. Entries are kept in the order
		// populateBeanInfos added them.
		ArrayList list = (ArrayList)m_methods.get(name);
		if (list == null) {
			return null;
		}
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			PvMethodDefs method = (PvMethodDefs)list.get(i);
			if (method.match(args, iface)) {
				return method.getMethod();
			}
		}
		return null;
	}

	/** 
	 * Match the arguments of two methods.
	 * 
	 * @param method1 the first method.
	 * @param method2 the second method.
	 * @return true, if the parameter types are equal.
	 */
	protected static boolean matchParatemerTypes(Method method1, Method method2) 
	{
		// Class.equals is identity, so same-named types from different class loaders do not match.
		Class[] cl1 = method1.getParameterTypes();
		Class[] cl2 = method2.getParameterTypes();
		int size = cl1.length;
		if (size != cl2.length) {
			return false;
		}

		for (int i = 0; i < size; ++i) {
			if (!cl1[i].equals(cl2[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Do the two methods pretty much match?
	 * 
	 * @param method1 the first method.
	 * @param method2 the second method.
	 * @return true, if equal false otherwise.
	 */
	public static boolean methodsEqual(Method method1, Method method2) {
		if (method1 == null || method2 == null) {
			return false;
		}
		if (!method1.getName().equals(method2.getName())) {
			return false;
		}

		// Return types and thrown exceptions are not compared.
		return matchParatemerTypes(method1, method2);
	}

	/**
	 * Populates the method table from the home, local home, remote
	 * and local interfaces. Must be called after the constructor.
	 */
	protected void populateBeanInfos() 
	{
		// This order sets matchMethod's priority: Home, then LocalHome, Remote and Local. Each
		// call appends, so a second call duplicates every entry.
		addMethods(m_remoteHome, "Home");
		addMethods(m_localHome, "LocalHome");
		addMethods(m_remoteInterface, "Remote");
		addMethods(m_localInterface, "Local");
	}

	/**
	 * Checks whether the superset of a particular method throws all
	 * checked exceptions that the subset throws.
	 * 
	 * @param spec the specification reference.
	 * @param superset the superset method.
	 * @param subset the subset method.
	 */
	protected void throwIsSuperSet(String spec, Method superset, Method subset) 
	{
		// Should we check whether exceptions are of 
		// a non-subclass of java.lang.Exception.
		Class[] lEx = subset.getExceptionTypes();
		// A subset that throws nothing is covered by any superset, and no class is loaded.
		int size = lEx.length;
		if (size == 0)
			return;
		Class rte = null;
		ClassLoader classloader = m_info.getClassLoader();
		Class[] mEx = superset.getExceptionTypes();
		for (int i = 0; i < size; ++i) {
			// This exception.
			boolean foundit = false;
			int l = mEx.length;
			for (int j = 0; j < l; ++j) {
				// Compare using equals here. Assume the exception are 
				// already loaded by the right Class Loader, we want to
				// compare:
				// 1) Class name
				// 2) Class loader 
				if (lEx[i].equals(mEx[j])) {
					foundit = true;
					break;
				}
			}

			try {
				// RuntimeException is loaded at most once per call, on first use, through the
				// bean's class loader.
				if (rte == null) {
					rte = classloader.loadClass(S_RUNTIME_EXCEPTION);
				}
			}
			catch (ClassNotFoundException ex) {
				// A missing java.lang.RuntimeException stops validation with an unchecked
				// exception rather than a message.
				throw new RuntimeException(ex.getMessage());
			}

			if (!foundit) {
				// An unchecked exception missing from the superset is only a warning; a missing
				// checked one is an error. Each missing exception posts its own message 14.
				if (rte.isAssignableFrom(lEx[i])) {
					//{validation14:throws/exception-superset-missing-entity: The\
					//{validation14: exception superset of the method ''{0}'' does not include\
					//{validation14: all checked exceptions of its subset}
					handleWarningMessage(spec, 14, superset.getName(), null);					
				}
				else {
					//{validation14:throws/exception-superset-missing-entity: The\
					//{validation14: exception superset of the method ''{0}'' does not include\
					//{validation14: all checked exceptions of its subset}
					handleErrorMessage(spec, 14, superset.getName(), null);
				}
			}
		}
	}

	/**
	 * Does this method throw an application exception?
	 * 
	 * @param method the method to check.
	 * @return true, if the method throws at least one 
	 *         application exception.
	 */
	public boolean throwsApplicationException(Method method) {
		Class[] cls = method.getExceptionTypes();
		int size = cls.length;
		// A method with no throws clause returns false without loading any class.
		if (size == 0)
			return false;

		ClassLoader classloader = m_info.getClassLoader();
		try {
			// Check whether the method throws a checked exeception
			// other than java.rmi.RemoteException.
			Class rte = classloader.loadClass(S_RUNTIME_EXCEPTION);
			// Subclasses of RemoteException and RuntimeException are skipped. The first other type
			// makes this true, and that includes any Error subtype.
			Class re = classloader.loadClass(S_REMOTE_EXCEPTION);
			for (int i = 0; i < size; ++i) {
				Class cl = cls[i];
				// If a method throws any exception except java.rmi.RemoteException
				// and runtime exception, it is an application exception.
				if (re.isAssignableFrom(cl) || rte.isAssignableFrom(cl)) 
				{
					continue;
				}
				return true;
			}
		}
		catch (ClassNotFoundException ex) {
			// A missing core exception class stops validation with an unchecked exception.
			throw new RuntimeException(ex.getMessage());
		}
		return false;
	}       

	/**
	 * Does this method throw a specified exception?
	 * 
	 * @param method the method to check.
	 * @param exString the class name of the exception.
	 * @return true if the specified exception is thrown by this method.
	 */
	public boolean throwsException(Method method, String exString) {
		Class[] cls = method.getExceptionTypes();
		int size = cls.length;
		if (size == 0)
			return false;

		try {
			ClassLoader classloader = m_info.getClassLoader();
			Class exclass = classloader.loadClass(exString);
			for (int i = 0; i < size; ++i) {
				// isAssignableFrom accepts subclasses, so a method that throws a subclass of
				// exString counts.
				if (exclass.isAssignableFrom(cls[i]))
					return true;
			}
		}
		catch (ClassNotFoundException e) {
			//{validation52: Class ''{0}'' cannot be found}
			handleErrorMessage(null, 52, exString, null);
		}
		return false;
	}       

	/**
	 * Does this method throw java.rmi.RemoteException?
	 * 
	 * @param method the method to check.
	 * @return true, if the method does throw java.rmi.RemoteException.
	 */
	public boolean throwsRemoteException(Method method) {
		return throwsException(method, S_REMOTE_EXCEPTION);
	}

	/**
	 * Is the transaction attribute for the specified method
	 * settable?
	 * 
	 * @return true, if the transaction attribute can be set.
	 */
	protected abstract boolean txnAttributeSettable(Method method);

	/**
	 * Validates the bean. The constructor must be called before
	 * this method to initialize all well.
	 */
	public void validate() {
		validateBean();
	}

	/**
	 * Validates specific class. The constructor must be called before
	 * this method to initialize all well.
	 */
	public abstract void validateBean();

	/**
	 * Validates the <strong>ejb-jar.xml</strong> file meaning all
	 * standard elements that are not taken care of by the DTD.
	 * 
	 * @param ddRoot the standard deployment descriptor represented
	 *        as JDOM Root element.
	 */
	void validateDeploymentDescriptor(Element ddRoot) 
	{
		// Populate the method table first.
		populateBeanInfos();
		// m_methods is filled by the line above. Calling this method again would add every
		// interface method a second time.
		validateDeploymentDescriptorElement(ddRoot);
	}

	/**
	 * Validates the <strong>ejb-jar.xml</strong> element.
	 * 
	 * @param element the element of the standard deployment descriptor
	 *        to be validated.
	 */
	protected void validateDeploymentDescriptorElement(Element element) 
	{
		// Children are read before the name checks. Their count decides below whether the element
		// is a leaf.
		List list = element.getChildren();
		int size = list.size();
		if ("ejb-link".equals(element.getName())) {
			String name = element.getTextTrim();
			// ejb-link is checked only when it contains '#'. Its children, if any, are still
			// visited below.
			if (name.indexOf('#') != -1) {
				// This is an EJB jar reference.
				if (!m_info.getEJBValidator().knownBean(name)) {
					// {validation43: The bean ''{0}'' defined in the ejb jar file ''{1}'' cannot be found in the current application}
					m_result.handleWarningMessage(null, element, 43, name, "ejb-link");
				}
			}
		}
		
		// Check resource types for existing class
		if("res-type".equals(element.getName()))
		{
			String cl = element.getTextTrim();
			
			ClassLoader classloader = m_info.getClassLoader();
            
			try{classloader.loadClass(cl);}
			catch (ClassNotFoundException ex) {
				m_result.handleErrorMessage(null, element, 73, ex.getMessage(), null);
			}
			
			// res-type returns here, so it never reaches validateDescriptorElement, even when it
			// is a leaf.
			return;
		}
		
		// Only leaves go to the element validator. Elements with children are just descended into.
		if (size == 0) 
		{
			EJBElementValidator.validateDescriptorElement(element);
			return;
		}

		for (int i = 0; i < size; ++i) 
		{
			validateDeploymentDescriptorElement((Element)list.get(i));
		}
	}

	/**
	 * Validates this bean as far as the deployment plan is concerned.
	 * 
	 * @param bean the element in the deployment plan representing this bean.
	 */
	protected void validateDeploymentPlan(Element bean) 
	{
		validateDeploymentPlanElement(bean);
	}
	
	/**
	 * Validates an element in the <b>ejb-deployment.xml</b> file,
	 * descending into its children; leaf elements are passed to
	 * the element validator.
	 * 
	 * @param element the XML element to be validated.
	 */
	protected void validateDeploymentPlanElement(Element element) 
	{
		List list = element.getChildren();
		int size = list.size();
		// Same leaf rule as the descriptor walk: only childless elements are validated; the others
		// are only descended into.
		if (size == 0) {
			EJBElementValidator.validatePlanElement(element);
			return;
		}

		for (int i = 0; i < size; ++i) {
			validateDeploymentPlanElement((Element)list.get(i));
		}
	}

	/** Is the specified method found in the bean's interfaces?
	 * 
	 * @param result the AgoValidatorResult object to post error and warning messages to.
	 * @param name the method name
	 * @param args method argument classes.
	 * @param iface this argument is only used for Home and LocalHome interface.
	 *        Other classes pass null.
	 */
	boolean validateMethodSettable(AgoValidatorResult result, String name, 
			String[] args, String iface)
	{
		Method method = matchMethod(name, args, iface);
		if (method == null) {
			// Warning
			//{validation05: No method ''{0}'' found in bean class}
			result.handleWarningMessage(null, null, 
					5, makeMethodString(name, args), null);
			// False lets callers skip further checks for a method that is in no interface. The
			// warning has already been posted.
			return false;
		}
		return true;
	}

	/**
	 * Does the method throw java.rmi.RemoteException?
	 * If so, a warning is posted.
	 * 
	 * @param method the method to be validated.
	 */
	public void validateNoRemoteException(String spec, Method method) {
		if (throwsRemoteException(method)) {
			//{validation71: The method ''{0}'' may not throw ''java.rmi.RemoteException''}
			handleWarningMessage(spec, 71, method.getName(), null);
		}
	}

	/**
	 * Is the transaction attribute for the specified method
	 * settable?
	 * 
	 * @param result the AgoValidatorResult object to post error and warning messages to.
	 * @param name the method name
	 * @param args method argument classes.
	 * @param iface this argument is only used for Home and LocalHome interface.
	 *        Other classes pass null.
	 */
	void validateTransactionAttr(AgoValidatorResult result, String name, 
		String[] args, String iface)
	{
		Method method = matchMethod(name, args, iface);
		// A method found in no interface only warns, and the transaction check below is skipped.
		if (method == null) {
			// Warning
			//{validation05: No method ''{0}'' found in bean class}
			result.handleWarningMessage(null, 
					null, 5, makeMethodString(name, args), null);
			return;
		}
		if (!txnAttributeSettable(method)) {
			//{validation51: The transaction attribute for the method ''{0}'' cannot be set}
			result.handleErrorMessage("17.4.1", null, 
					51, makeMethodString(name, args), null);
		}
	}
}
