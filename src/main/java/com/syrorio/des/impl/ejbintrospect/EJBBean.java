/*
 * Models one bean of a deployment descriptor as a node whose children are its environment, EJB
 * references, security role references and resource references, each built from the same bean
 * element at construction. addChild(String) creates a new descriptor element of the named kind and
 * wraps it in the matching child node. The typed getters find those children by class, loading
 * each class object once into a static field. The home, remote and implementation getters read a
 * class name from the element and resolve it through the shared class cache, swapping out a cached
 * entry of the wrong model type.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/** This class is a representation of a beans in common between session
 * and entity beans.
 */
abstract public class EJBBean extends EJBBase
{
	/**
	 * Set once from the subclass constructor and only read back through getType.
	 */
	private int m_type;

	EJBBean(EJBClassCache cache, Element beanElem, int type, String implClassName)
	{
		super(cache, beanElem);
		m_type = type;
		// Each child wraps the bean element itself, so the getters below can find it later by its
		// class through getChild.
		addChild(new EJBEnvironment(beanElem));
		addChild(new EJBRefs(m_cache, beanElem));
		addChild(new EJBRoleRefs(beanElem));
		addChild(new EJBResourceRefs(m_cache, beanElem));
	}

	public EJBBase addChild(String childTag)
	{
		EJBBase child = null;
		// A new descriptor element is created under this bean before it is wrapped, so each child
		// gets its own element; a tag of none of the four kinds is reported on standard output and
		// gives null with nothing added.
		if (childTag.equals("env-entry"))
		{
			Element elem = EJBDeploymentDesc.addProperty(m_element);
			child = new EJBEnvProperty(elem);
		}
		else if (childTag.equals("ejb-ref"))
		{
			Element elem = EJBDeploymentDesc.addEJBRef(m_element);
			child = new EJBRef(m_cache, elem);
		}
		else if (childTag.equals("security-role-ref"))
		{
			Element elem = EJBDeploymentDesc.addRoleRef(m_element);
			child = new EJBRoleRef(elem);
		}
		else if (childTag.equals("resource-ref"))
		{
			Element elem = EJBDeploymentDesc.addResourceRef(m_element);
			child = new EJBResourceRef(m_cache, elem);
		}
		else
		{
			System.out.println(new StringBuffer(
				"EJBBean:addChild inappropriate child tag name '").append(
				childTag).append("'").toString());
			return null;
		}
		if (child != null)
			addChild(child);
		return child;
	}

	public EJBRefs getEJBRefs()
	{	
		// The class object is resolved on the first call and kept in the static field, so later
		// calls skip Class.forName.
		return (EJBRefs)getChild(ejbRefsClass != null ? ejbRefsClass :
			(ejbRefsClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBRefs")));
	}

	public EJBEnvironment getEnvironment()
	{
		return (EJBEnvironment)getChild(ejbEnvironmentClass != null ?
			ejbEnvironmentClass :
			(ejbEnvironmentClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBEnvironment")));
	}
	
	public EJBHomeInterface getHomeInterface()
	{
		String name = EJBDeploymentDesc.getHomeClassName(m_element);
		if (name != null)
		{
			// addClass returns any entry already cached under this name, which may have been built
			// with another model class; if it is not an EJBHomeInterface it is removed and added
			// again with the right model class, and a name the loader cannot load gives null.
			EJBClass cl = m_cache.addClass("com.syrorio.des.impl.ejbintrospect.EJBHomeInterface", name);
			if (cl instanceof EJBHomeInterface)
				return (EJBHomeInterface)cl;
			m_cache.removeClass(name);
			return (EJBHomeInterface)m_cache.addClass(
				"com.syrorio.des.impl.ejbintrospect.EJBHomeInterface", name);
		}
		return null;
	}
	
	public EJBImplObject getImplObject()
	{
		String name = EJBDeploymentDesc.getImplClassName(m_element);
		if (name != null)
		{
			// Same lookup as getHomeInterface, expecting an EJBImplObject.
			EJBClass cl = m_cache.addClass("com.syrorio.des.impl.ejbintrospect.EJBImplObject", name);
			if (cl instanceof EJBImplObject)
				return (EJBImplObject)cl;
			m_cache.removeClass(name);
			return (EJBImplObject)m_cache.addClass(
				"com.syrorio.des.impl.ejbintrospect.EJBImplObject", name);
		}
		return null;
	}

	public String getName()
	{
		return EJBDeploymentDesc.getBeanName(m_element);
	}

	public EJBRemoteInterface getRemoteInterface()
	{
		String name = EJBDeploymentDesc.getRemoteClassName(m_element);
		if (name != null)
		{
			// Same lookup as getHomeInterface, expecting an EJBRemoteInterface.
			EJBClass cl = m_cache.addClass("com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface", name);
			if (cl instanceof EJBRemoteInterface)
				return (EJBRemoteInterface)cl;
			m_cache.removeClass(name);
			return (EJBRemoteInterface)m_cache.addClass(
				"com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface", name);
		}
		return null;
	}
	public EJBResourceRefs getResourceRefs()
	{
		return (EJBResourceRefs)getChild(ejbResourceRefsClass != null ? ejbResourceRefsClass :
			(ejbResourceRefsClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBResourceRefs")));
	}

	public EJBRoleRefs getRoleRefs()
	{	
		return (EJBRoleRefs)getChild(ejbRoleRefsClass != null ? ejbRoleRefsClass :
			(ejbRoleRefsClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBRoleRefs")));
	}
	
	/** Accessor for the "type" instance variable.
	 */
	public int getType()
	{
		return m_type;
	}

	public void print(int indent)
	{
		System.out.println(new StringBuffer(
			String.valueOf(Misc.getIndent(indent))).append("EJBBean:").toString());
		System.out.println(new StringBuffer(
			String.valueOf(Misc.getIndent(indent + 1))).
				append("Name: ").append(getName()).toString());
		// Each getter runs twice here, once for the test and once to print, so each interface
		// lookup goes through the class cache again.
		if (getHomeInterface() != null)
			getHomeInterface().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No home interface found.").toString());
		if (getRemoteInterface() != null)
			getRemoteInterface().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No remote object found.").toString());
		if (getImplObject() != null)
			getImplObject().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No impl object found.").toString());
		if (getEnvironment() != null)
			getEnvironment().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No environment found.").toString());
		if (getEJBRefs() != null)
			getEJBRefs().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No ejb-refs found.").toString());
		if (getRoleRefs() != null)
			getRoleRefs().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No role-refs found.").toString());
		if (getResourceRefs() != null)
			getResourceRefs().print(indent + 1);
		else
			System.out.println(new StringBuffer(
				String.valueOf(Misc.getIndent(indent + 1))).
					append("No resource-refs found.").toString());
		// The base class prints its own part one level deeper, after all the bean's parts.
		super.print(indent + 1);
	}

	/**
	 * Filled on first use by the matching getter and shared by all beans.
	 */
	static Class ejbRefsClass;
	static Class ejbEnvironmentClass;
	static Class ejbResourceRefsClass;
	static Class ejbRoleRefsClass;

	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError, so the getters need no throws
	 * clause.
	 */
	static Class classForName(String className)
	{
		Class cls;
		try
		{
			cls = Class.forName(className);
		}
		catch (ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
		return cls;
	}
}
