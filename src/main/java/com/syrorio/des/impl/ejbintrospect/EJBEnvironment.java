package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * Represents an environment in the deployment descriptor.
 * This contains a set of EnvProperty EJBBase objects.
 * Serves as an enumeration of all properties through getEJBProperties()
 */
public class EJBEnvironment extends EJBBase implements Cloneable {

	/**
	 * EJBEnvironment constructor.
	 */
	/* package */ EJBEnvironment(Element envElem) {
        // The base node must be set up before loadProperties attaches children to it.
        super(null, envElem);
        loadProperties(envElem);
	}
    /**
     * Return a node.
     *
     * @param childTag java.lang.String
     * @return EJBBase
     */
    public EJBBase addChild(String childTag) {

        Element childElem;
        // Only "env-entry" is accepted. Any other tag is logged and null is returned, and nothing
        // is added to the descriptor.
        if (!childTag.equals("env-entry")) {
            // log error
            System.out.println("EJBEnvironment:addChild inappropriate child tag name '" + childTag + "'");
            return null;
        } else {
            // A new env-entry element is created under this environment's element first, and the
            // wrapper is then attached to it.
            childElem = EJBDeploymentDesc.addProperty( m_element);
        }

        // Attach property to child elem
        EJBEnvProperty property = new EJBEnvProperty(childElem);
        addChild(property);
        return property;
    }


	/**
	 * Return the list of environment properties.
	 *
	 * @return Enumeration
	 */
	public Enumeration getEJBProperties() {
		// The Class object is resolved once and kept in envPropertyClass, so the enumeration
		// yields only EJBEnvProperty children.
		return getChildren(envPropertyClass != null ? envPropertyClass: (envPropertyClass = classForName( "com.syrorio.des.impl.ejbintrospect.EJBEnvProperty")));
	}

	/**
	 * Return a list of all environment properties. Each property is represented by four entries
	 * in the array, denoting the property description, name, type (as string
	 * type exactly as it resides in the deployment descriptor), and value.
	 *
	 * @return String[]
	 */
	public String[] getEJBPropertyStrs() {

		// Loop through all the properties.
		Enumeration props = getEJBProperties();
		// Each property adds four entries in the order description, name, type, value. For
		// example, three properties give an array of length 12.
		Vector v = new Vector();
		while (props.hasMoreElements() != false) {
			EJBEnvProperty prop = (EJBEnvProperty) props.nextElement();
			v.addElement(prop.getDescription());
			v.addElement(prop.getName());
			v.addElement(prop.getTypeStr());
			v.addElement(prop.getValue() == null ? null : prop.getValue().toString());
		}

		// Build the array of Strings.
		return (String[]) Misc.vectorToArray(v,stringClass != null ? stringClass: (stringClass = classForName( "java.lang.String")));
	}

	/**
	 * Return the property value associated with the specified property name, as a String.
	 * Return null if the property is not found.
	 *
	 * @param name String
	 * @return String
	 */
	public String getEJBPropertyValue(String name) {

		// Look for the property.
		String[] props = getEJBPropertyStrs();
		// Steps by 4: slot i+1 holds the name and slot i+3 the value. Names are compared ignoring
		// case, and the first match wins if a name appears twice.
		for (int i = 0; i < props.length; i += 4) {
			if (props[i + 1].equalsIgnoreCase(name) != false) {
				return props[i + 3];
			}
		}
		return (String) null;
	}

    /**
     * Load the environment properties.
     *
     * @param propsElem Element
     */
    private void loadProperties(Element propsElem) {

        Enumeration children = EJBDeploymentDesc.getChildren(propsElem, "env-entry");
        while (children.hasMoreElements()) {

            EJBEnvProperty property = new EJBEnvProperty((Element) children.nextElement());
            addChild(property);
        }
    }
	/**
	 * Print the node.
	 *
	 * @param indent int
	 */
	public void print(int indent) {

		// Print the environment name.
		System.out.println(Misc.getIndent(indent) + "Environment:");

		// Print the invocation properties.
		for (Enumeration e = getEJBProperties(); e.hasMoreElements() != false;) {
			((EJBEnvProperty) e.nextElement()).print(indent+1);
		}
	}
static Class envPropertyClass;
static Class stringClass;
/**
 * Turns a missing class into an Error, so callers of the cached lookups do not have to handle a
 * checked exception.
 */
static Class classForName( java.lang.String clsName) {
	try {
		return Class.forName(clsName);
	} catch (ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	} /*endif*/
} //endfcn classForName
}
