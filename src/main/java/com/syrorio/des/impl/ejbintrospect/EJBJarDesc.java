/*
 * Models the root of an EJB jar deployment descriptor as a tree node over a DOM element. The
 * constructor wraps any enterprise-beans and assembly-descriptor elements as children. The beans
 * child gets metadata found under EJBInfo, EJBDesignInfo and EJBBeans. addChild(String) creates
 * those same two sections on demand, and merge uses it to pull another descriptor's values and
 * sections into this one. The typed getters find children by class and keep the Class objects in
 * static fields.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;

import java.util.Vector;

import org.w3c.dom.Element;

public class EJBJarDesc extends EJBBase	implements Cloneable
{
	private MetaData	m_jarMeta;
	
	EJBJarDesc(EJBClassCache cache, Element jarElem, MetaData jarMeta)
		throws ClassNotFoundException
	{
		super(cache, jarElem);
	
		m_jarMeta = jarMeta;

		
		Element beansElem = EJBDeploymentDesc.getEJBBeans(jarElem);
		if (beansElem != null)
		{
			// Each step needs the one before it, so if any level is missing, meta ends up null and
			// the beans node is built without metadata.
			MetaData meta = jarMeta.findChild("EJBInfo", null, null);
			if (meta!=null)
			{
				meta = meta.findChild("EJBDesignInfo", null, null);
				if (meta!=null)
					meta = meta.findChild("EJBBeans", null, null);
			}
			addChild(new EJBBeans(cache, beansElem, meta));
		}
		
		Element assemblyElem = 
			EJBDeploymentDesc.getAssemblyDesc(jarElem);
		if (assemblyElem != null)
			addChild(new EJBAssemblyDesc(cache, assemblyElem));
	}

	public EJBBase addChild(String childTag)
	{
		// Only the two section tags are accepted; any other tag is reported on standard output and
		// returns null.
		if (childTag.equals("enterprise-beans") 
		||	childTag.equals("assembly-descriptor")) 
		{
			EJBBase child = null;
			try {
				if (childTag.equals("enterprise-beans"))
				{
					Element elem = EJBDeploymentDesc.addEnterpriseBeans(m_element);
					child = new EJBBeans(m_cache, elem, m_jarMeta);
				}
				else 
				{
					Element elem = EJBDeploymentDesc.addAssemblyDesc(m_element);
					child = new EJBAssemblyDesc(m_cache, elem);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			// If construction threw, child is still null, so nothing is attached and null is
			// returned.
			if (child != null)
				addChild(child);
	
			return child;				
		}

		System.out.println("EJBJarDesc:addChild inappropriate child tag name '"+childTag+"'");
		return null;
	}


	/**
	 * Set on the first call to getAssemblyDesc, so Class.forName runs only while this is null.
	 */
	static Class assemblyDescClass;
	public  EJBAssemblyDesc getAssemblyDesc() 
	{ 
		return (EJBAssemblyDesc)getChild(
			((assemblyDescClass!=null) ? assemblyDescClass : 
				(assemblyDescClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBAssemblyDesc")))); 
	}


	static Class ejbBeansClass;
	public EJBBeans 	   getEJBBeans() 	  
	{ 
		return (EJBBeans)getChild(
			((ejbBeansClass!=null) ? ejbBeansClass : 
				(ejbBeansClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBBeans"))));
	}

	public MetaData getMetaData()
	{
		return m_jarMeta;
	}

	/**
	 * Text values are merged first, then the beans and assembly sections, and ejb-client-jar last.
	 * A section this descriptor lacks is first created through addChild(String). When jarMeta is
	 * null, the beans merge gets null metadata.
	 */
	void merge(EJBJarDesc desc,  MetaData jarMeta, Vector errors)
	{
		mergeValue("description",		desc.getDescription());
		mergeValue("display-name",		desc.getStringValue("display-name", null));
		mergeValue("small-icon",		desc.getStringValue("small-icon", null));
		mergeValue("large-icon",		desc.getStringValue("large-icon", null));
		
		EJBBeans theirBeans = desc.getEJBBeans();
		if (theirBeans!=null)
		{
			EJBBeans beans = getEJBBeans();
			if (beans==null)
				beans = (EJBBeans) addChild("enterprise-beans");

			MetaData beansMeta = null;
			if (jarMeta!=null)
				beansMeta = jarMeta.findChild("EJBBeans", null, null, true);
			
			beans.merge(theirBeans, beansMeta, errors);
		}

		EJBAssemblyDesc theirAssemblyDesc = desc.getAssemblyDesc();
		if (theirAssemblyDesc!=null)
		{
			EJBAssemblyDesc assemblyDesc = getAssemblyDesc();
			if (assemblyDesc==null)
				assemblyDesc = (EJBAssemblyDesc) addChild("assembly-descriptor");
			assemblyDesc.merge(theirAssemblyDesc, errors);
		}

		mergeValue("ejb-client-jar",	desc.getStringValue("ejb-client-jar", null));
	}		
	

	public void print(int indentLevel)
	{
		System.out.println(Misc.getIndent(indentLevel)+"EJBJarDesc:");
		if (getEJBBeans()!=null)
			getEJBBeans().print(indentLevel+1);
		else System.out.println(Misc.getIndent(indentLevel+1)+"No enterprise-beans found.");
		if (getAssemblyDesc()!=null)
			getAssemblyDesc().print(indentLevel+1);
		else System.out.println(Misc.getIndent(indentLevel+1)+"No assembly descriptor found.");
		if (getStringValue("ejb-client-jar", null)!=null)
			System.out.println(Misc.getIndent(indentLevel+1)+"Client jar: "+getStringValue("ejb-client-jar", null));
		else
			System.out.println(Misc.getIndent(indentLevel+1)+"Client jar: none");
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so the typed getters need not declare the
	 * checked exception.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException  ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
