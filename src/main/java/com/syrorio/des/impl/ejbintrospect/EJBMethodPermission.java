/*
 * Wraps one method-permission element of a deployment descriptor, keeping a name and an
 * EJBMethodRefs list built over that same element. New method entries are routed through addChild
 * to the refs list, while role names are read from the element on each call through
 * EJBDeploymentDesc.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

public class EJBMethodPermission extends EJBBase implements Cloneable {

    private String m_name;
    private EJBMethodRefs m_methodRefs;

    /**
     * The element serves as both this object's own element and the root of the method refs, so
     * both views stay over one DOM node.
     */
    EJBMethodPermission(EJBClassCache cache, String name, Element methodPerm) {
        super(cache, methodPerm);
	m_name = name;
	m_methodRefs = new EJBMethodRefs(cache, methodPerm);
    }

    /**
     * Only "method" is accepted; any other tag is reported on standard output and yields null, and
     * nothing is added.
     */
    public EJBBase addChild(String childTag) {
        if (!childTag.equals("method")) {
	    System.out.println("EJBMethodPermission:addChild inappropriate child tag name '" +
	        childTag + "'");
	    return null;
	}
	return  m_methodRefs.addChild(childTag);
    }

    public EJBMethodRefs getMethodRefList() {
        return m_methodRefs;
    }

    public String getName() {
        return m_name;
    }

    /**
     * Roles are not cached, so edits to the element show up on the next call.
     */
    public String[] getRoleNames() {
	return EJBDeploymentDesc.getMethodPermissionRoleNames(m_element);
    }

    public void print(int indent) {
        String[] array;
        System.out.println(Misc.getIndent(indent) + "method-permission: ");
        System.out.println(Misc.getIndent(indent + 1) + "description:" +
            getDescription());
        System.out.println(Misc.getIndent(indent + 1) +
            "role-names:");
        array = getRoleNames();
        for (int ndx = 0; ndx < array.length; ++ndx) {
            System.out.println(Misc.getIndent(indent + 2) +
                array[ndx]);
        }
	getMethodRefList().print(indent + 1);
    }

    public void setName(String name) {
        m_name = name;
    }
}
