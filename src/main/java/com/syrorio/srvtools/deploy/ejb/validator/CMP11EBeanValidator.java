package com.syrorio.srvtools.deploy.ejb.validator;

import com.syrorio.srvtools.deploy.ejb.EJBDPConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

import org.jdom.Element;

/**
 * Validator for CMP 1.1 entity beans.
 */
class CMP11EBeanValidator extends BMPEBeanValidator implements EJBDPConstants 
{
	/**
	 * Primary Key Field name as given by the primkey-field element,
	 * null otherwise.
	 */
	private String m_primkey;
	
	/**
	 * Creates a new CMP11EBeanValidator object.
	 */
	public CMP11EBeanValidator(BeanValidateInfo info, AgoValidatorResult result) {
		super(info, result);
	}
	
	/**
	 * CMP11 Entity beans have no Home Methods.
	 */
	protected Method[] getHomeMethods(Class iface)
	{
		// Callers get null, not an empty array, and must test for it.
		return null;
	}
	
	/**
	 * Validates an EnterpriseBean methods against section 12.2.7.
	 * 
	 * @param spec the specification paragraph pointng to the
	 *        standard.
	 * @param map the methods collected by name.
	 * @param iface the interface whose methods must be implemented.
	 */
	protected void implementsMethods(String spec, 
		HashMap map, Class iface)
	{
		// 12.2.7 is passed ahead of the caller's reference.
		implementsMethods("12.2.7", spec, map, iface);
	}

	/**
	 * Main method that collects all bean information and
	 * makes sure that all required elements are properly
	 * defined.
	 */
	public void validateBean() 
	{
		String spec = "12.2.2";
		// The CMP field checks run after the common checks.
		validate(spec);
		// Additional checks required for this style of bean.
		validateCMPFields();
	}

	/**
	 * Validate the bean class.
	 * Besides the common checks, the bean class must not
	 * be declared abstract.
	 */
	protected void validateBeanClass() {
		String spec = "12.2.2";
		validateBeanClass(spec);

		if (isAbstract(m_beanClass)) {
			//{validation17:ejb-class must not be abstract: Bean Class ''{0}'' cannot be declared abstract}
			handleErrorMessage(spec, 17, m_beanClass.getName(), null);
		}
	}

	/**
	 * Checks the Business Methods of the bean.
	 */
	protected void validateBusinessMethods() {
		validateBusinessMethods("12.2.8", "12.2.10");
	}
	
	/**
	 * Makes sure that the defined CMP fields correspond to the
	 * member fields found in the bean class and its superclasses,
	 * and that their modifiers and types are legal.
	 */
	protected void validateCMPFields() 
	{
		if (m_beanClass == null)
			return;
		
		String spec = "14.1.1";

		HashMap getMap = new HashMap();
		// Subclass fields are put first and superclass fields after. For a name declared at two
		// levels, the subclass field is kept. getDeclaredFields includes
		// non-public fields, so such a field is found and reported by error 20 rather than 53.
		for (Class cl = m_beanClass; cl != null; cl = cl.getSuperclass()) {
			Field[] fields = cl.getDeclaredFields();
			int size = fields.length;
			for (int i = 0; i < size; ++i) {
				Field field = fields[i];
				if (!getMap.containsKey(field.getName()))
					getMap.put(field.getName(), field);
			}
		}

		// A null CMP field list means no field checks run.
		String[] cmps = m_info.getCMPFields();
		if (cmps != null) {
			int size = cmps.length;
			for (int i = 0; i < size; ++i) {
				Field field = (Field)getMap.get(cmps[i]);
				if (field == null) {
					// {validation53: The field ''{0}'' cannot be found in the bean class}
					handleErrorMessage(spec, 53, cmps[i], null);
					// A missing field skips all modifier and type checks.
					continue;
				}
				// Check field attributes.
				int modifier = field.getModifiers();
				// Public and transient violations are errors; static and final ones are only
				// warnings.
				if (!Modifier.isPublic(modifier)) {
					// {validation20: CMP fields must be public: The CMP field ''{0}'' is not public}
					handleErrorMessage(spec, 20, field.getName(), null);
				}
				if (Modifier.isTransient(modifier)) {
					//{validation18: CMP fields must not be transient: The CMP field ''{0}''\
					//{validation18: is transient}
					handleErrorMessage(spec, 18, field.getName(), null);
				}
				if (Modifier.isStatic(modifier)) {
					// {validation15: Static CMP fields are not recommended: The CMP field ''{0}''\
					// {validation15: is static}
					handleWarningMessage(spec, 15, field.getName(), null);
				}
				if (Modifier.isFinal(modifier)) 
				{
					// {validation16: Final CMP fields are not recommended: The CMP field ''{0}''\
					// {validation16: is final}
					handleWarningMessage(spec, 16, field.getName(), null);
				}

				Class type = field.getType();
				if (!isLegalCMPType(type)) {
					//{validation54: The class ''{0}'' of a CMP field cannot be persisted with a non-CMP Entity}
					handleErrorMessage(spec, 54, type.getName(), null);
				}
			}
		}
	} 
	
	/**
	 * Validates the create methods.
	 */
	protected void validateCreates() 
	{
		validateCreates("12.2.9", "12.2.11");
	}

	/**
	 * Additionally checks that the primkey-field is one of
	 * the CMP fields.
	 */
	protected void validateDeploymentDescriptorElement(Element element) 
	{
		if ("primkey-field".equals(element.getName())) 
		{
			// 10.8.1. check if the one we just found is 
			// in the set of collected CMP fields.
			String[] cmps = m_info.getCMPFields();
			// m_primkey is read later by validatePrimaryKeyClass and validateDeploymentPlan. The
			// descriptor has to be validated before them for them to see the primkey-field.
			m_primkey = element.getTextTrim();
			boolean found = false;
			if (cmps != null) {
				int size = cmps.length;
				for (int i = 0; i < size; ++i) {
					if (cmps[i].equals(m_primkey)) {
						found = true;
					}
				}
			}
			// With a null CMP field list, any primkey-field ends here and is reported by error 56.
			if (!found) {
				//{validation56: The primary key ''{0}'' is not defined as a CMP field}
				handleErrorMessage("10.8.1", 56, m_primkey, null);
			}
		}
		
		// The common walk still runs, so the primkey-field element also goes through the leaf
		// checks.
		super.validateDeploymentDescriptorElement(element);
	}
	
	/**
	 * Checks the primary key definition of the deployment plan.
	 */
	public void validateDeploymentPlan(Element bean) 
	{
		// Check for primaryKey, it must be defined when the 
		// bean has java.lang.Object as primary Key class.
		String spec = "14.1.9.3";
		// Plan key checks apply only when the primary key class is java.lang.Object. m_pkClass
		// must not be null here.
		if (S_OBJECT_CLASS.equals(m_pkClass.getName())) {
			Element pk = bean.getChild("primaryKey");
			if (pk == null) 
			{
				//{validation55: A primary key must be specified}
				handleErrorMessage(spec, 55);
			}
			else {
				String pkClass = pk.getChildTextTrim("primaryKeyClass");
				if (pkClass == null) {
					// A primaryKey without primaryKeyClass aborts validation with an unchecked
					// exception instead of a message.
					throw new RuntimeException("%%% Missing primaryKeyClass.");
				}

				// When a primkey-field names the key, autoInc is not checked at all.
				if (m_primkey == null) {
					// If this is field based, we must check for autoinc.
					Element autoInc = pk.getChild("autoInc");
					// String keys must not have autoInc (warning 23), and Integer or Long keys
					// should have it (warning 24). Any other key class is error 55.
					if (pkClass.equals("java.lang.String")) {
						if (autoInc != null) {
							// Must not use autoGen with Strings.
							// {validation23: This CMP based bean uses a string primary key.\
							// {validation23: The deployment descriptor must not contain autoInc element}
							handleWarningMessage(spec, 23);
						}
					} 
					else if (pkClass.equals("java.lang.Integer") || 
						pkClass.equals("java.lang.Long")) 
					{
						if (autoInc == null) {
							// {validation24: This CMP based bean uses a numeric primary key.\
							// {validation24: The deployment descriptor should contain autoInc element}
							handleWarningMessage(spec, 24);
						}
					}
					else {
						//{validation55: A primary key must be specified}
						handleErrorMessage(spec, 55);
					}
				}
			}
		}
		// The generic plan walk runs whether or not the key checks above posted anything.
		super.validateDeploymentPlan(bean);
	}

	/**
	 * Rules for CMP1.1:
	 * - Must be public, not static and not final
	 * - Should not throw java.rmi.RemoteException
	 * - Must return the primary key class.
	 */
	protected void validateEJBCreate(Method[] ejbCreate) 
	{
		String spec = "12.2.3";
		if (ejbCreate == null)
			return;

		int size = ejbCreate.length;
		for (int i = 0; i < size; ++i) {
			Method method = ejbCreate[i];

			// Check for public declaration and make sure 
			// the method is not declared static or final.
			publicNonStaticFinalMethod(spec, method);

			if (throwsRemoteException(method)) {
				//{validation71: The method ''{0}'' may not throw ''java.rmi.RemoteException''}
				handleWarningMessage(spec, 71, method.getName(), null);
			}

			// The return value of the ejbCreate<NNN> methods for container-managed 
			// persistence must be the entity bean's primary key type.
			Class cl = method.getReturnType();
			// Compared by class name, so a return type from another loader with the same name
			// passes.
			if (!cl.getName().equals(m_pkClass.getName())) {
				//{validation21:create-method class returns PK class: The create method must\
				//{validation21: return the primary key class}
				handleErrorMessage(spec, 21, cl.getName(), m_pkClass.getName());
			}
		}
	}

	/**
	 * CMP1.1 Entity beans have no Home Methods.
	 */
	protected void validateEJBHomeMethods(Method[] ejbHomeMethod) 
	{
	}

	/**
	 * Validates the ejbPostCreate methods.
	 */
	protected void validateEJBPostCreate(Method[] ejbPostCreate) {
		validateEJBPostCreate("12.2.4", ejbPostCreate);
	}

	/**
	 * Validate finders.
	 * 
	 * @param spec the specification reference.
	 * @param finder all finders this bean has
	 * @param returnClass the class this finder will return.
	 */
	private void validateFinder(String spec, Method[] finder, Class returnClass) 
	{
		if (finder == null)
			return;

		// Finders must throw FinderException and return the remote
		// interface or a collection of such.
		boolean foundit = false;
		int size = finder.length;
		for (int i = 0; i < size; ++i) {
			Method method = finder[i];
			// Throws a finder-exception?
			if (!throwsException(method, "javax.ejb.FinderException")) {
				// {validation68: Css: finder exception: The method ''{0}'' must\
				// {validation68: throw ''javax.ejb.FinderException''}
				handleErrorMessage(spec, 68, method.getName(), null);
			}
			Class cl = method.getReturnType();
			String returnType = cl.getName();
			// Only exact names are accepted: the remote interface, Enumeration, Collection or Set.
			// A subtype such as java.util.List is reported.
			if ((returnClass == null || !returnType.equals(returnClass.getName())) &&
				!returnType.equals("java.util.Enumeration") &&
				!returnType.equals("java.util.Collection") &&
				!returnType.equals("java.util.Set"))
			{
				//{validation25:cmp11, finder return type: The return type ''{0}'' of the\
				//{validation25: finder method ''{1}'' is illegal}
				handleErrorMessage(spec, 25, returnType, method.getName());
			}

			// findByPrimaryKey has already gone through the checks above and is then checked again
			// under the same section.
			if (method.getName().equals("findByPrimaryKey")) {
				foundit = true;
				validateFindByPrimaryKey(spec, method, returnClass);
			}
		}

		// Posted at most once per call, only when no finder is named findByPrimaryKey.
		if (!foundit) {
			// {validation26: cmp11, findByPrimaryKey: The method ''findByPrimaryKey(PKclass primKey)''\
			// {validation26: is strongly recommended}
			handleWarningMessage(spec, 26);
		}
	}

	/**
	 * All finders must be defined in the Remote interface in CMP1.x
	 */
	protected void validateFinders() {
		String spec = "12.2.9";

		Method[] finder = BeanValidatorBase.getMethods(m_remoteHome, "find");
		// getMethods returns null when the remote home has no method starting with "find". In that
		// case validateFinder does not run and warning 26 is not posted.
		if (finder != null) {
			validateFinder(spec, finder, m_remoteInterface);
		}
	}

	/**
	 * CMP1.1 beans have no home methods to validate.
	 */
	protected void validateHomeMethods() {
	}
	
	/**
	 * LocalHome is not allowed for CMP1.1
	 */
	protected void validateLocalHome() {
	}
	
	/**
	 * All business methods must be defined in the Remote interface in CMP1.1
	 */
	protected void validateLocalInterface() {
	}
	
	/**
	 * Validates the primary key class unless it is java.lang.Object.
	 */
	protected void validatePrimaryKeyClass() {
		// An Object primary key class skips every primary key class check here.
		if (S_OBJECT_CLASS.equals(m_pkClass.getName())) {
			return;
		}
		validatePrimaryKeyClass("12.2.12");
		// Without a primkey-field the key spans multiple fields.
		if (m_primkey == null) {
			// m_primkey is set only while the descriptor is validated. Before that, this branch is
			// always taken.
			validateMultiFieldsPrimaryKeyClass("14.1.9.2");
		}
	}

	/**
	 * Validates the remote home interface.
	 */
	protected void validateRemoteHome() {
		validateRemoteHome("12.2.9");
	}
	
	/**
	 * Validates the remote interface.
	 */
	protected void validateRemoteInterface() {
		validateRemoteInterface("12.2.8");
	}
}
