package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * An object that represents the fields in the user's entity object.
 */
public class EJBFieldRefs extends EJBBase implements Cloneable {

	/**
	 * EJBFieldRefs constructor.
	 *
	 * @param entityBean EJBEntityBean
	 * @param fieldRefsElem Element
	 */
	/* package */ EJBFieldRefs(EJBEntityBean entityBean, Element fieldRefsElem) {

		super(entityBean.m_cache, fieldRefsElem);

		// This must be set before loadFieldRefs runs, because every loaded ref is built with
		// m_entityBean.
		m_entityBean = entityBean;
		loadFieldRefs(fieldRefsElem);
	}


	/**
	 * Create a child node and attach it to the node.
	 *
	 * @param childTag String
	 * @return EJBBase
	 */
	public EJBBase addChild(String childTag) {

		Element childElem;
        // Only "cmp-field" is accepted. Any other tag is logged and null is returned, and nothing
        // is added to the descriptor.
        if (!childTag.equals("cmp-field")) {
            // log error
            System.out.println("EJBFieldRefs:addChild inappropriate child tag name '" + childTag + "'");
            return null;
        } else {
            childElem = EJBDeploymentDesc.addFieldRef( m_element);
        }

		// Attach field ref to child elem
		EJBFieldRef fieldRef = new EJBFieldRef(m_entityBean, childElem);
		addChild(fieldRef);
		return fieldRef;
	}


	/**
	 * Return the list of field references.
	 *
	 * @return Enumeration
	 */
	public Enumeration getFieldRefs() {
		// The Class object is resolved once and kept in fieldRefClass, so the enumeration yields
		// only EJBFieldRef children.
		return getChildren(fieldRefClass != null ? fieldRefClass: (fieldRefClass = classForName( "com.syrorio.des.impl.ejbintrospect.EJBFieldRef")));
	}


	/**
	 * Return a list of all persistent field names.
	 *
	 * @return String[]
	 */
	public String[] getPersistentFieldNames() {

		// Loop through all the CMP fields.
		Enumeration fields = getFieldRefs();
		// One entry is added per field ref in enumeration order. A ref with no field-name child
		// contributes null.
		Vector v = new Vector();
		while (fields.hasMoreElements() != false) {
			EJBFieldRef fieldRef = (EJBFieldRef) fields.nextElement();
			v.addElement(fieldRef.getName());
		}

		// Build the array of Strings.
		return (String[]) Misc.vectorToArray(v,stringClass != null ? stringClass: (stringClass = classForName( "java.lang.String")));
	}


	/**
	 * Load the CMP fields.
	 *
	 * @param fieldRefsElem Element
	 */
	private void loadFieldRefs(Element fieldRefsElem) {

        // Each cmp-field element returned for this element is wrapped and attached as a child at
        // construction.
        Enumeration children = EJBDeploymentDesc.getChildren(fieldRefsElem, "cmp-field");
        while (children.hasMoreElements()) {

            EJBFieldRef fieldRef = new EJBFieldRef(m_entityBean,(Element) children.nextElement());
            addChild(fieldRef);
        }
	}
	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {

		// Print the persistent-fields element.
		System.out.println(Misc.getIndent(indent) + "persistent-fields:");
		for (Enumeration e = getFieldRefs(); e.hasMoreElements() != false;) {
			((EJBFieldRef) e.nextElement()).print(indent+1);
		}
	}
	private EJBEntityBean m_entityBean;
static Class fieldRefClass;
static Class stringClass;
/**
 * Turns a missing class into an Error, so the cached lookups need no checked exception.
 */
static Class classForName( java.lang.String clsName) {
	try {
		return Class.forName(clsName);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	} /*endif*/
} //endfcn classForName
}
