/*
 * Holds the method-permission elements of one descriptor section as EJBMethodPermission children
 * of this EJBBase. The constructor loads every existing element as a child, and addChild(String)
 * creates a new element and child together, so the DOM and the child list stay in step. Lookups
 * enumerate those children, either all of them or only those whose method refs name a given bean.
 * merge copies another object's permissions into this element.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * This class holds the method-permission elements of a deployment descriptor in memory.
 */
public class EJBMethodPermissions extends EJBBase implements Cloneable {

    EJBMethodPermissions(EJBClassCache cache, Element methodPermsElem) {
        super(cache, methodPermsElem);
	loadMethodPermissions(methodPermsElem);
    }

    /**
     * Any tag other than "method-permission" is reported on standard output and returns null with
     * no change; otherwise a new DOM element is appended first, then wrapped and registered.
     */
    public EJBBase addChild(String childTag) {
        if (!childTag.equals("method-permission")) {
	    System.out.println("EJBMethodPermissions:addChild inappropriate child tag name '" +
	        childTag + "'");
	    return null;
	}
	Element elem = EJBDeploymentDesc.addMethodPermission(m_element);
	EJBMethodPermission perm = new EJBMethodPermission(m_cache, null, elem);
	addChild(perm);
	return perm;
    }

    /**
     * Permissions made by this class are created with a null name, so their entries stay null
     * until setName is called.
     */
    public String[] getMethodPermissionNames() {
        Vector v = new Vector();
	Enumeration methodPermissions = getMethodPermissions();
	EJBMethodPermission methodPerm;
	while (methodPermissions.hasMoreElements()) {
	    methodPerm = (EJBMethodPermission)methodPermissions.nextElement();
	    v.addElement(methodPerm.getName());
	}
	return (String[])Misc.vectorToArray(v,
	    (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")));
    }

    public Enumeration getMethodPermissions() {
	return getChildren((ejbMethodPermissionClass != null) ? ejbMethodPermissionClass :
	    (ejbMethodPermissionClass = classForName("com.syrorio.des.impl.ejbintrospect.EJBMethodPermission")));
    }

    /**
     * A permission is included when any of its method refs names the bean; the result is a new
     * Vector in child order, empty if none match.
     */
    public Enumeration getMethodPermissions(String beanName) {
        Vector v = new Vector();
	Enumeration methodPermissions = getMethodPermissions();
	EJBMethodPermission methodPerm;
	while (methodPermissions.hasMoreElements()) {
	    methodPerm = (EJBMethodPermission)methodPermissions.nextElement();
	    String[] beanNames = methodPerm.getMethodRefList().getBeanNames();
	    if (Misc.contains(beanNames, beanName)) {
	        v.addElement(methodPerm);
            }
	}
	return v.elements();
    }

    /**
     * Load the method-permissions in the XML file into the document model (EJBDeploymentDesc).
     */
    private void loadMethodPermissions(Element methodPermsElem) {
	// Each wrapper is created with a null name; the element alone carries its content.
	Enumeration methodPermissions = EJBDeploymentDesc.getMethodPermissions(methodPermsElem);
	while (methodPermissions.hasMoreElements()) {
	    addChild(new EJBMethodPermission(m_cache, null,
		(Element)methodPermissions.nextElement()));
	}
    }

    /**
     * Merge the "method-permissions" element with the method permissions from the
     * specified element object.
     * @param methodPerms The method permissions object to merge into this object.
     */
    void merge(EJBMethodPermissions methodPerms, Vector errors) {

	// Each of their permissions is copied into this element and wrapped as a new child, with no
	// check against permissions already present, so merging the same source twice adds its entries
	// twice.
	Enumeration e = methodPerms.getMethodPermissions();
	while (e.hasMoreElements()) {
	    EJBMethodPermission theirMethodPerm = (EJBMethodPermission)e.nextElement();
	    Element newElem = copyInto(theirMethodPerm);
	    addChild(new EJBMethodPermission(m_cache, null, newElem));
	}
    }

    public void print(int indent) {
	System.out.println(Misc.getIndent(indent) + "method-permissions:");

	EJBMethodPermission methodPerm;
	Enumeration methodPermissions = getMethodPermissions();
	while (methodPermissions.hasMoreElements()) {
	    methodPerm = (EJBMethodPermission)methodPermissions.nextElement();
	    methodPerm.print(indent + 1);
	}
    }

    static Class stringClass;
    static Class ejbMethodPermissionClass;
    /**
     * Resolves a class by name for the lazily filled static Class fields; a missing class becomes
     * NoClassDefFoundError, an unchecked error, so callers need no throws clause.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException forName) {
            throw new NoClassDefFoundError(forName.getMessage());
        }
    }
}
