package com.syrorio.srvtools.deploy.ejb.validator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Element;

class CMPEBeanValidator extends EBeanValidator {
	private String	m_primkey;

	public CMPEBeanValidator(BeanValidateInfo info, AgoValidatorResult result) {
		super(info, result);
	}

	/** the beanClass must implement all the business methods in the Remote Interface */
	protected void implementsMethods(String spec, HashMap map, Class iface) {
		implementsMethods("10.6.8", spec, map, iface);
	}

	private boolean isAbstract(Method method) {
		int mod = method.getModifiers();
		return Modifier.isAbstract(mod);
	}

	private String prepFieldName(String fname) {
		// An empty field name throws StringIndexOutOfBoundsException here. A name that does not
		// start with a lower-case letter is reported but still used, so "orderId" gives "OrderId"
		// and "ID" stays "ID".
		char c1 = fname.charAt(0);
		if (!Character.isLowerCase(c1)) {
			this.handleErrorMessage("10.3.1", 38, fname, null);
		}
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(c1));
		sb.append(fname.substring(1));
		return sb.toString();
	}

	private void publicAbstractMethod(String spec, Method method) {
		int mod = method.getModifiers();
		String name = method.getName();
		if (!Modifier.isPublic(mod))
			this.handleErrorMessage(spec, 20, name, null);
		if (!Modifier.isAbstract(mod))
			this.handleErrorMessage(spec, 19, name, null);
	}

	public void validateBean() {
		// The common checks run first, and the cmp and cmr accessor checks run after them.
		super.validate("10.6.2");
		validateCMPCMRFields();
	}

	protected void validateBeanClass() {
		String spec = "10.6.2";
		super.validateBeanClass(spec);
		// A CMP bean class must itself be abstract, in addition to the common bean class rules.
		if (!BeanValidatorBase.isAbstract(m_beanClass))
			this.handleErrorMessage(spec, 19, m_beanClass.getName(), null);
	}

	protected void validateBusinessMethods() {
		this.validateBusinessMethods("10.6.9", "10.6.11");
	}

	private void validateCMPCMRFields() {
		// Accessors are grouped by name into lists because overloads share a name. Each cmp or cmr
		// field then looks up exactly get<Name> and set<Name>.
		Method[] meths = BeanValidatorBase.getMethods(m_beanClass, "get");
		HashMap gets = new HashMap();
		if (meths != null) {
			for (int i = 0, isize = meths.length; i < isize; i += 1) {
				Method meth = meths[i];
				String gmtdname = meth.getName();
				ArrayList list = (ArrayList) gets.get(gmtdname);
				if (list == null) {
					list = new ArrayList();
					gets.put(gmtdname, list);
				}
				list.add(meth);
			}
		}
		meths = BeanValidatorBase.getMethods(m_beanClass, "set");
		HashMap sets = new HashMap();
		if (meths != null) {
			for (int i = 0, isize = meths.length; i < isize; i += 1) {
				Method meth = meths[i];
				String smtdname = meth.getName();
				ArrayList slist = (ArrayList) sets.get(smtdname);
				if (slist == null) {
					slist = new ArrayList();
					sets.put(smtdname, slist);
				}
				slist.add(meth);
			}
		}
		String fd[] = m_info.getCMPFields();
		if (fd != null)
			for (int i = 0, fdsize = fd.length; i < fdsize; i += 1) {
				validateCMPMethod(fd[i], gets, sets);
			}
		String cmrd[] = m_info.getCMRFields();
		if (cmrd != null)
			for (int i = 0, cmrdsize = cmrd.length; i < cmrdsize; i += 1) {
				validateCMRMethod(cmrd[i], gets, sets);
			}
	}

	/*
	 * For each cmp-field named <name> in the deployment descriptor, the bean class may define two
	 * abstract accessor methods: set<Name> and get<Name>. The following requirements apply to these
	 * methods: • The methods must be public and abstract • There must not be both an accessor
	 * method and a field of the same name • If both accessor methods are present, they should each
	 * have return types and arguments corresponding to the container-managed field declaration as
	 * returned by the getType method of DeploymentDescriptor as follows: if the cmp-field-naming
	 * <Name> is not the name of the container-managed primary key field as specified by
	 * DeploymentDescriptor Set<Name>(<type><aType>) and <type> getType General rules for mapping
	 * beans at runtime. Otherwise naming <Name> is the name of container-managed primary key field:
	 * <type> the same as the class type of the primary key field class. • If one of the accessor
	 * methods is present and the other is not, the generated EJBObject class may still be invalid
	 * (javac might complain), but this is not an ERROR. However, deployment tools should display a
	 * warning in this case.
	 */
	private void validateCMPMethod(String cmpName, HashMap gets, HashMap sets) {
		String spec="10.3.1";
		String uName = prepFieldName(cmpName);
		String getName = new StringBuffer("get").append(uName).toString();
		ArrayList getm = (ArrayList) gets.get(getName);
		String setName = new StringBuffer("set").append(uName).toString();
		ArrayList setm = (ArrayList) sets.get(setName);
		boolean foundGet = false;
		boolean foundSet = false;
		Class rclass = null;
		if (getm != null)
			for (int i = 0, isize = getm.size(); i < isize; i += 1) {
				Method gm = (Method) getm.get(i);
				Class[] getparams = gm.getParameterTypes();
				if (getparams.length == 0) {
					foundGet = true;
					rclass = gm.getReturnType();
					if (!isLegalCMPType(rclass)) {
						this.handleErrorMessage(spec, 54,
							rclass.getName(), null);
					}
					// m_primkey stays null until a primkey-field element has been seen, so this
					// check is skipped for beans without one.
					if (cmpName.equals(m_primkey)) {
						// Types are compared by class name, not by Class identity.
						if (!rclass.getName().equals(m_pkClass.getName())) {
							this.handleErrorMessage(spec, 57,
								m_primkey, m_pkClass.getName());
						}
					}
					validatePublicAbstract(spec, gm);
				}
			}
		if (setm != null)
			for (int i = 0, isize = setm.size(); i < isize; i += 1) {
				Method sm = (Method) setm.get(i);
				Class[] setparams = sm.getParameterTypes();
				if (setparams.length == 1)
					if (setparams[0].equals(rclass)) {
						foundSet = true;
						validatePublicAbstract(spec, sm);
					}
			}
		if (!foundGet) {
			this.handleWarningMessage(spec, 34,
				new StringBuffer("get").append(uName).toString(), null);
		}
		// For a cmp-field a missing accessor is only a warning, while validateCMRMethod reports
		// the same case as an error.
		if (!foundSet) {
			this.handleWarningMessage(spec, 34,
				new StringBuffer("set").append(uName).toString(), null);
		}
	}

	/*
	 * For each cmr-field named <name> in the DeployementDescriptor, the bean class may define two
	 * abstract accessor methods: set<Name> and get<Name>. The following requirements apply to these
	 * methods: • The methods must be public and abstract. • There must not be both an accessor
	 * method and a field of the same name. • If both accessor methods are present they should each
	 * have return types as follows:
	 */
	private void validateCMRMethod(String cmrName, HashMap gets, HashMap sets) {
		String spec="10.3.1";
		String uName = prepFieldName(cmrName);
		String getName = new StringBuffer("get").append(uName).toString();
		ArrayList getm = (ArrayList) gets.get(getName);
		String setName = new StringBuffer("set").append(uName).toString();
		ArrayList setm = (ArrayList) sets.get(setName);
		boolean foundGet = false;
		boolean foundSet = false;
		Class rclass = null;
		if (getm != null)
			for (int i = 0, isize = getm.size(); i < isize; i += 1) {
				Method gm = (Method) getm.get(i);
				Class[] getparams = gm.getParameterTypes();
				if (getparams.length == 0) {
					foundGet = true;
					rclass = gm.getReturnType();
					// A cmr-field getter must return a type that m_info accepts as local; the
					// setter below must then take that same type.
					if (!m_info.isLocal(rclass.getName())) {
						this.handleErrorMessage(spec, 39,
							rclass.getName(),
							new StringBuffer("get").append(uName).toString());
					}
					validatePublicAbstract(spec, gm);
				}
			}
		if (setm != null)
			for (int i = 0, isize = setm.size(); i < isize; i += 1) {
				Method sm = (Method) setm.get(i);
				Class[] setparams = sm.getParameterTypes();
				if (setparams.length == 1) {
					if (setparams[0].equals(rclass))
					{
						foundSet = true;
						validatePublicAbstract(spec, sm);
					}
				}
			}
		if (!foundGet) {
			this.handleErrorMessage(spec, 34,
				new StringBuffer("get").append(uName).toString(), null);
		}
		if (!foundSet) {
			this.handleErrorMessage(spec, 34,
				new StringBuffer("set").append(uName).toString(), null);
		}
	}

	protected void validateCreates() {
		validateCreates("10.6.10", "10.6.12");
	}

	protected void validateDeploymentDescriptorElement(Element e) {
		// The primkey-field must be one of the cmp-fields; when there are no cmp-fields it is
		// always an error. Every element, including this one, is still passed to the superclass.
		if ("primkey-field".equals(e.getName())) {
			String[] cmps = m_info.getCMPFields();
			m_primkey = e.getTextTrim();
			boolean found = false;
			if (cmps != null)
				for (int i = 0, isize = cmps.length; i < isize; i += 1)
					if (cmps[i].equals(m_primkey)) {
						found = true;
					}
			if (!found) {
				this.handleErrorMessage("10.8.1", 56, m_primkey, null);
			}
		}
		super.validateDeploymentDescriptorElement(e);
	}

	/*
	 * an ejb-jar file's deployment descriptor for a bean with container mangaged persistence must
	 * include exactly one persistence-descriptor.(done by DD). For the DeploymentDescriptor
	 * the primoary key field is defined by primkey-field element if it exists. Otherwise plan
	 * primaryKey element must be exists(required if pkClass is java.lang.Object)
	 */
	public void validateDeploymentPlan(Element e) {
		String spec = "10.8.3";
		// The plan must describe the key only when the key class is java.lang.Object.
		if ("java.lang.Object".equals(m_pkClass.getName())) {
			Element primaryKey = e.getChild("primaryKey");
			if (primaryKey == null){
				this.handleErrorMessage(spec, 55);
				}
			else {
				String pkcname = primaryKey.getChildTextTrim("primaryKeyClass");
				if (pkcname == null) {
					// A primaryKey element without primaryKeyClass aborts validation with an
					// exception instead of being reported.
					throw new RuntimeException("%%% Missing primaryKeyClass.");
					}
				// The autoInc rules apply only when no primkey-field names the key. A String key
				// with autoInc warns, an Integer or Long key without autoInc warns, and any other
				// class is an error.
				if (m_primkey == null) {
					Element autoInc = primaryKey.getChild("autoInc");
					if (pkcname.equals("java.lang.String")){
						if (autoInc != null){
							this.handleWarningMessage(spec, 23);
							}
						}
					else if (pkcname.equals("java.lang.Integer") || pkcname.equals("java.lang.Long")){
						if (autoInc == null){
							this.handleWarningMessage(spec, 24);
							}
						}
					else
						{
						this.handleErrorMessage(spec, 55);
						}
				}
			}
		}
		super.validateDeploymentPlan(e);
	}

	/*
	 * each ejbCreate<METHOD> must be public, not static or final, return the primary key class,
	 * throw javax.ejb.CreateException and not throw RemoteException
	 */
	protected void validateEJBCreate(Method[] creates) {
		String spec = "10.6.4";
		if (creates==null) return;
		for (int i = 0, isize = creates.length; i < isize; i += 1) {
			Method cmeth = creates[i];
			publicNonStaticFinalMethod(spec, cmeth);
			if (throwsRemoteException(cmeth)) {
				this.handleErrorMessage(spec, 71, 
						cmeth.getName(), null);
			}
			Class rtype = cmeth.getReturnType();
			// ejbCreate must return the primary key class, compared by name.
			if (!rtype.getName().equals(m_pkClass.getName())) {
				this.handleErrorMessage(spec, 21,
					rtype.getName(), m_pkClass.getName());
			}
			if (!throwsException(cmeth, "javax.ejb.CreateException")) {
				this.handleErrorMessage(spec, 69,
						cmeth.getName(), null);
			}
		}
	}

	protected void validateEJBHomeMethods(Method[] hm) {
		validateEJBHomeMethods("10.6.6", hm);
	}

	protected void validateEJBPostCreate(Method[] postCreate) {
		validateEJBPostCreate("10.6.5", postCreate);
	}

	/*
	 * The ejbSelect<METHOD> methods are internal for the bean class and must not be directly exposed
	 * to the client via the remote or local home interfaces. They designed to be utilized within the
	 * various business logic methods of the bean class.
	 */
	private void validateEJBSelect(Method[] select) {
		if (select==null) return;
		String spec = "10.6.7";
		for (int i = 0, isize = select.length; i < isize; i += 1) {
			Method smeth = select[i];
			if (!throwsException(smeth, "javax.ejb.FinderException")) {
				this.handleErrorMessage(spec, 68,
					smeth.getName(), null);
			}
			// ejbSelect methods must be public and abstract, throw FinderException and have EJB QL
			// that m_info accepts.
			this.publicAbstractMethod(spec, smeth);
			if (!m_info.validateEJBQL(smeth)) {
				this.handleErrorMessage(spec, 28, smeth.getName(), null);
			}
		}
	}

	/*
	 * every find<METHOD> must throw javax.ejb.FinderException and return the component interface,
	 * a Collection or a Set. findByPrimaryKey is required; the other finders need an EJB QL query.
	 */
	private void validateFinder(String spec, Method[] finders, Class rc) {
		// An empty result means no finders at all, and then no missing findByPrimaryKey error is
		// raised.
		if (finders==null) return;
		boolean foundit = false;
		for (int i = 0, isize = finders.length; i < isize; i += 1) {
			Method fmeth = finders[i];
			if (!throwsException(fmeth, "javax.ejb.FinderException")) {
				this.handleErrorMessage(spec, 68,
					fmeth.getName(), null);
			}
			String rtype = fmeth.getReturnType().getName();
			if ((rc == null || !rtype.equals(rc.getName()))
				&& !rtype.equals("java.util.Collection")
				&& !rtype.equals("java.util.Set"))
			{
				this.handleErrorMessage(spec, 25, rtype,
					fmeth.getName());
			}
			// findByPrimaryKey is the only finder exempt from the EJB QL check and is validated
			// under its own rules.
			if (fmeth.getName().equals("findByPrimaryKey")) {
				foundit = true;
				validateFindByPrimaryKey(spec, fmeth, rc);
			}
			else
			{
				if (!m_info.hasEJBQL(fmeth)) {
					this.handleErrorMessage(spec, 28,
						fmeth.getName(), null);
				}
			}
		}
		// Each home interface that has finders must declare findByPrimaryKey.
		if (!foundit) {
			this.handleErrorMessage(spec, 26);
		}
	}

	protected void validateFinders() {
		Method[] meths = BeanValidatorBase.getMethods(m_remoteHome, "find");
		if (meths!=null)
			validateFinder("10.6.10", meths, m_remoteInterface);
		meths = BeanValidatorBase.getMethods(m_localHome, "find");
		if (meths!=null)
			validateFinder("10.6.12", meths, m_localInterface);
		meths = BeanValidatorBase.getMethods(m_beanClass, "ejbSelect");
		validateEJBSelect(meths);
	}

	protected void validateHomeMethods() {
		this.validateHomeMethods("10.6.10", "10.6.12");
	}

	protected void validateLocalHome() {
		validateLocalHome("10.6.12");
	}

	protected void validateLocalInterface() {
		validateLocalInterface("10.6.11");
	}

	protected void validatePrimaryKeyClass() {
		if ("java.lang.Object".equals(m_pkClass.getName())){
			return;
			}
		validatePrimaryKeyClass("10.6.13");
		// Without a primkey-field the key class is checked as a multi-field key; a
		// java.lang.Object key skips all of these checks.
		if (m_primkey == null){
			validateMultiFieldsPrimaryKeyClass("10.8.2");
		}
	}

	private void validatePublicAbstract(String spec, Method method) {
		if (!BeanValidatorBase.isPublic(method)) {
			this.handleErrorMessage(spec, 20, method.getName(), null);
		}
		if (!isAbstract(method)) {
			this.handleErrorMessage(spec, 19, method.getName(), null);
		}
	}

	protected void validateRemoteHome() {
		validateRemoteHome("10.6.10");
	}

	protected void validateRemoteInterface() {
		validateRemoteInterface("10.6.9");
	}
}
