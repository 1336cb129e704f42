package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
This class is the representation of an element holding
<code>security-role-ref</code> children in the deployment descriptor for the
generated-code representation of EJB introspection.

<p>Each security-role-ref child is extracted into an EJBRoleRef child of this instance.
*/

public class EJBRoleRefs extends EJBBase implements Cloneable
{
  /**
	@param	roleRefsElem	in:	the DOM node that represents this object
	*/
  EJBRoleRefs( Element roleRefsElem)
  {
	super( null, roleRefsElem);
	// Children come only from security-role-ref elements. No cache is passed, matching EJBRoleRef.
	this.loadRoleRefs( roleRefsElem);
  }

  /**
	<p>getEJBRoleRefs: Get the references as EJBRoleRef

	@return		Enumeration	of EJBRoleRef objects (if any)
	*/
  public Enumeration getEJBRoleRefs()
  {
	// Children are selected by class, so only EJBRoleRef objects are enumerated.
	return this.getChildren( EJBRoleRef.class);
  }

  /**
	<p>Load the role references from the security-role-ref children of the given element.
	The children will be of type EJBRoleRef.
	*/
  private void loadRoleRefs( Element roleRefsElem)
  {
	Enumeration		ee;

	ee = EJBDeploymentDesc.getChildren( roleRefsElem, "security-role-ref");
	while (ee.hasMoreElements())
	{
	  // Refs are added in document order.
	  this.addChild( new EJBRoleRef( (Element)ee.nextElement()));
	}
  }

  /**
    Output some representation of the role refs for the deployment descriptor

    @param indentLevel int indentation level
	*/
  public void print( int indentLevel)
  {
    // The header reads "ejb-role-refs" regardless of the element's own tag name.
    System.out.println( Misc.getIndent( indentLevel) + "ejb-role-refs:");
	Enumeration	e = this.getEJBRoleRefs();
	while (e.hasMoreElements())
    {
          EJBRoleRef ref = (EJBRoleRef)e.nextElement();
      ref.print( indentLevel + 1);
    }
  }
}
