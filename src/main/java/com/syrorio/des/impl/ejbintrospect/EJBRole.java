package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
	Representation of a security role of the deployment descriptor.
*/

public class EJBRole extends EJBBase implements Cloneable
{
  /**
	@param	roleElem	in:	the DOM node that represents this object
	*/
  public EJBRole( Element roleElem)
  {
	// Roles need no class cache, so null is passed for it. Code reached through this object must
	// not rely on a cache.
	super( null, roleElem);
  }

  public String getName()
  {
	// The role name is the text of the role-name child element.
	return EJBDeploymentDesc.getChildElementText( m_element, "role-name");
  }

  public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "role:");
	System.out.println( Misc.getIndent( indentLevel+1) + "description: " + this.getDescription());
	System.out.println( Misc.getIndent( indentLevel+1) + "role-name:" + this.getName());
  }
}
