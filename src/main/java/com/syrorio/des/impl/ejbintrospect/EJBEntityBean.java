package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
 * An object that represents an enterprise entity bean.
 */
public class EJBEntityBean extends EJBBean implements Cloneable {

	/**
	 * EJBEntityBean constructor.
	 */
	/* package */ EJBEntityBean(EJBClassCache cache, Element beanElem, String implClassName)
		throws ClassNotFoundException {

		// The superclass has to run first, because EJBFieldRefs reads this bean's m_cache while it
		// loads.
		super(cache, beanElem, 1, implClassName);

		// Create the fields list.
		addChild(new EJBFieldRefs(this, beanElem));
	}

	/**
	 *
	 * @param childTag java.lang.String
	 * @return EJBBase
	 */
	public EJBBase addChild(String childTag) {
		Element childElem;
		// Only "cmp-field" is handled here: a new field element is appended to this bean's
		// descriptor element and then wrapped. Any other tag is passed to EJBBean.
		if (childTag.equals( "cmp-field")) {
			childElem = EJBDeploymentDesc.addFieldRef( m_element);
		} else {
			return super.addChild(childTag);
		}

		// Attach field ref to child elem
		EJBFieldRef fieldRef = new EJBFieldRef(this,childElem);
		addChild(fieldRef);
		return fieldRef;
	}

	/**
	 * Return the fields list.
	 *
	 * @return EJBFieldRefs
	 */
	public EJBFieldRefs getFieldRefList() {
		// The Class object for EJBFieldRefs is resolved on the first call and then kept in
		// fieldRefsClass.
		return (EJBFieldRefs) getChild(fieldRefsClass != null ? fieldRefsClass: (fieldRefsClass = classForName( "com.syrorio.des.impl.ejbintrospect.EJBFieldRefs")));
	}

	/**
	 * Return the type of finder method as recorded in the jar meta data,
	 * or -1 if it is not found there.
	 *
	 * @param finder EJBMethod
	 * @return int
	 */
	public int getFinderMethodType(EJBMethod finder) {

		// Walks EJBInfo, EJBDesignInfo, EJBBeans, then the EJBBean whose Name is this bean's name,
		// then EJBFinders and EJBFinder. If the jar has no metadata or any level is missing, the
		// result is -1.
		int type = -1;
		MetaData root = m_cache.getJar().getMetaData();
		if (root != null) {
			root = root.findChild("EJBInfo", null, null);
		} else {
			return -1;
		}

		if (root != null) {
			root = root.findChild("EJBDesignInfo", null, null);
		} else {
			return -1;
		}

		if (root != null) {
			root = root.findChild("EJBBeans", null, null);
		} else {
			return -1;
		}

		if (root != null) {
			root = root.findChild("EJBBean", "Name", getName());
		} else {
			return -1;
		}

		if (root != null) {
			root = root.findChild("EJBFinders", null, null);
		} else {
			return -1;
		}

		if (root != null) {
			// The lookup key is getMangledName(), not the plain name, so metadata entries must be
			// keyed by that form.
			String finderName = finder.getMangledName();
			root = root.findChild("EJBFinder", "Name", finderName);
		} else {
			return -1;
		}

		if (root != null) {
			 type = root.getIntValue("Type", 1);
		} /*endif*/
		return type;
    }

	/**
	 * Return the entity persistence type.
	 *
	 * @return int
	 */
	public int getPersistenceType() {
		return EJBDeploymentDesc.getPersistenceType( m_element);
	}

	/**
	 * Return the entity primary key class.
	 *
	 * @return EJBClass
	 */
	public EJBClass getPrimaryKeyClass() {
		return m_cache.getClass(getPrimaryKeyClassName());
	}

	/**
	 * Return the entity primary key class name.
	 *
	 * @return String
	 */
	public String getPrimaryKeyClassName() {
		return EJBDeploymentDesc.getPrimaryKeyClassName( m_element);
	}

	/**
	 * Return the entity primary key field.
	 *
	 * @return String
	 */
	public String getPrimaryKeyField() {
		return EJBDeploymentDesc.getPrimaryKeyField( m_element);
	}

	/**
	 * Return the bean reentrant indicator.
	 *
	 * @return boolean
	 */
	public boolean isReentrant() {
		return EJBDeploymentDesc.isReentrant( m_element);
	}

	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {

		// Print the entity header.
		System.out.println(Misc.getIndent(indent) + "entity:");

		// Print the persistence type.
		System.out.println(Misc.getIndent(indent + 1) + "persistence-type: " + getPersistenceType());

		// Print the primkey class.
		System.out.println(Misc.getIndent(indent + 1) + "primkey-class: " + getPrimaryKeyClassName());

		// Print the reentrant indicator.
		System.out.println(Misc.getIndent(indent + 1) + "reentrant: " + isReentrant());

		// Print the fields.
		getFieldRefList().print(indent+1);

		// Print the other bean attributes.
		super.print(indent + 1);
	}
	/**
	 * Filled in by getFieldRefList on its first call.
	 */
	static Class fieldRefsClass;
}
