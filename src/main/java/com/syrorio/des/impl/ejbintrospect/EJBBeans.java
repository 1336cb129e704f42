/*
 * Builds and holds the bean models of an enterprise-beans element. On construction each session
 * and entity child element is wrapped in an EJBSessionBean or EJBEntityBean, with an
 * implementation class name looked up in optional metadata by bean name. addChild creates a new
 * session or entity element and wraps it the same way, and merge copies another holder's beans in,
 * recording class load failures as catastrophic errors. Lookups by name scan the children in
 * order.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.impl.ejbvalidator.Resources;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.shr.util.ErrorDesc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/** Holds the session and entity beans of an enterprise-beans element.
 */
public class EJBBeans extends EJBBase implements Cloneable
{
	/**
	 * Used for beans added later through addChild; when null, no implementation class name is
	 * found.
	 */
	private MetaData m_beansMeta;

	EJBBeans(EJBClassCache cache, Element beansElem, MetaData beansMeta)
		throws ClassNotFoundException
	{
		super(cache, beansElem);
		m_beansMeta = beansMeta;
		loadBeans(beansElem, beansMeta);
	}

	/**
	 * Elements that EJBDeploymentDesc.isEntityBean accepts become entity beans; every other one
	 * becomes a session bean.
	 */
	private void addBean(Element beanElem, MetaData beansMeta) throws ClassNotFoundException
	{
		EJBBean bean = null;
		String implClassName = getImplClassName(beanElem, beansMeta);
		if (EJBDeploymentDesc.isEntityBean(beanElem))
			bean = new EJBEntityBean(m_cache, beanElem, implClassName);
		else
			bean = new EJBSessionBean(m_cache, beanElem, implClassName);
		addChild(bean);
	}

	public EJBBase addChild(String childTag)
	{
		// Any tag other than session or entity is reported on standard output and gives null
		// without touching the descriptor.
		if (!childTag.equals("session") && !childTag.equals("entity"))
		{
			System.out.println(new StringBuffer(
				"EJBBeans:addChild inappropriate child tag name '").append(
				childTag).append("'").toString());
			return null;
		}
		EJBBean bean = null;
		try
		{
			if (childTag.equals("session"))
			{
				Element elem = EJBDeploymentDesc.addSessionBean(m_element);
				String implClassName = getImplClassName(elem, m_beansMeta);
				bean = new EJBSessionBean(m_cache, elem, implClassName);
			}
			else
			{
				Element elem = EJBDeploymentDesc.addEntityBean(m_element);
				String implClassName = getImplClassName(elem, m_beansMeta);
				bean = new EJBEntityBean(m_cache, elem, implClassName);
			}
		}
		catch (ClassNotFoundException e)
		{
			// The exception is only printed; bean stays null, so nothing is added to the children
			// and null is returned.
			e.printStackTrace();
		}
		if (bean != null)
			addChild(bean);
		return bean;
	}

	public EJBBean findEJBBean(String name)
	{
		Enumeration ejbBeans = getEJBBeans();
		while (ejbBeans.hasMoreElements())
		{
			EJBBean bean = (EJBBean)ejbBeans.nextElement();
			// Gives the first bean whose name matches, or null; a null name throws
			// NullPointerException because equals is called on it.
			if (name.equals(bean.getName()))
				return bean;
		}
		return null;
	}

	public String[] getEJBBeanNames()
	{
		Vector v = new Vector();
		Enumeration ejbBeans = getEJBBeans();
		while (ejbBeans.hasMoreElements())
		{
			EJBBean bean = (EJBBean)ejbBeans.nextElement();
			v.addElement(bean.getName());
		}
		// Names come out in child order, e.g. beans A then B give {"A", "B"}; the String class
		// object is kept in a static field.
		return (String[])Misc.vectorToArray(v, stringClass != null ? stringClass : 
			(stringClass = classForName("java.lang.String")));
	}

	public Enumeration getEJBBeans()
	{
		return getChildren();
	}

	/**
	 * Finds the EJBBean metadata child whose Name equals the bean's name and returns its
	 * EJBImplementationClass value; null metadata, no match or no value all give null.
	 */
	private String getImplClassName(Element beanElem, MetaData beansMeta)
	{
		if (beansMeta == null)
			return null;
		String beanName = EJBDeploymentDesc.getBeanName(beanElem);
		MetaData beanMeta = beansMeta.findChild("EJBBean", "Name", beanName);
		if (beanMeta == null)
			return null;
		return beanMeta.getStringValue("EJBImplementationClass", null);
	}

	private void loadBeans(Element beansElem, MetaData beansMeta) throws ClassNotFoundException
	{
		// Only session and entity children are visited; other elements are skipped.
		String[] tags = { "session", "entity" };
		Enumeration enumeration = new ElementEnumeration(beansElem, tags);
		while (enumeration.hasMoreElements())
			addBean((Element)enumeration.nextElement(), beansMeta);
	}

	void merge(EJBBeans beans, MetaData beansMeta, Vector errors)
	{
		Enumeration e = beans.getEJBBeans();
		while (e.hasMoreElements())
		{
			EJBBean theirBean = (EJBBean)e.nextElement();
			// Each of the other holder's beans goes through copyInto before it is wrapped, and the
			// metadata passed here, not m_beansMeta, supplies the implementation names.
			Element newBeanElem = copyInto(theirBean);
			try
			{
				addBean(newBeanElem, beansMeta);
			}
			catch (ClassNotFoundException cnfe)
			{
				cnfe.printStackTrace();
				// The failure is printed and also added to errors as a catastrophic ErrorDesc, and
				// merging goes on with the next bean.
				errors.addElement(new ErrorDesc(ErrorDesc.ED_LEVEL_CATASTROPHIC,
					EJBIntrospectRSrc.getString(EJBIntrospectRSrc.ERR_EXCEPTION_LOADING_CLASS_JAR),
					cnfe,
					Resources.getIC().getString(136),
					EJBDeploymentDesc.m_errParagraph,
					StringMisc.toStringArray(EJBIntrospectRSrc.
						getString(EJBIntrospectRSrc.STR_XML_DESC))));
			}
		}
	}

	public void print(int indent)
	{
		System.out.println(new StringBuffer(
			String.valueOf(Misc.getIndent(indent))).append("enterprise-beans:").toString());
		Enumeration ejbBeans = getEJBBeans();
		while (ejbBeans.hasMoreElements())
		{
			EJBBean bean = (EJBBean)ejbBeans.nextElement();
			bean.print(indent + 1);
		}
	}

	static Class stringClass;

	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError.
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
