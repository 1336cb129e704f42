package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
 * An object that represents a field in the user's entity object.
 */
public class EJBFieldRef extends EJBBase implements Cloneable {

	/**
	 * EJBFieldRef constructor.
	 *
	 * @param entityBean EJBEntityBean
	 * @param fieldRefElem Element
	 */
	public EJBFieldRef(EJBEntityBean entityBean, Element fieldRefElem) {

		// Uses the entity bean's class cache and keeps the bean so its implementation object can
		// be reached later.
		super(entityBean.m_cache, fieldRefElem);
		m_entityBean = entityBean;
	}

	/**
	 * Return the corresponding EJBField on the user's implementation class.
	 *
	 * @return EJBField
	 */
	public EJBField getField() {

		// Return the field.
		EJBImplObject implObj = m_entityBean.getImplObject();
		// When the bean has no implementation object there is nothing to search, so null is
		// returned.
		if (implObj != null) {
			return implObj.findField(getName());
		}
		return (EJBField) null;
	}


	/**
	 * Return the field name.
	 *
	 * @return String
	 */
	public String getName() {
		// The name is the text of the field-name child element in the descriptor.
		return EJBDeploymentDesc.getChildElementText(m_element, "field-name");
	}


	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {

		// Print the field element.
		System.out.println(Misc.getIndent(indent) + "field:");
		System.out.println(Misc.getIndent(indent+1) + "description: " + getDescription());
		System.out.println(Misc.getIndent(indent+1) + "name: " + getName());
	}

	private EJBEntityBean m_entityBean;
}
