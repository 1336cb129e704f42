package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
	Representation of a security-role-ref element of the deployment descriptor.
*/

public class EJBRoleRef extends EJBBase implements Cloneable
{
  /**
	@param	roleRefElem	in:	the DOM node that represents this object
	*/
  EJBRoleRef( Element roleRefElem)
  {
	// No class cache is used for role refs, so null is passed.
	super( null, roleRefElem);
  }

  public String getRoleLink()
  {
	// role-link is kept separate from role-name. This method returns the link and getRoleName
	// returns the referenced name.
	return EJBDeploymentDesc.getChildElementText( m_element, "role-link");
  }

  public String getRoleName()
  {
	return EJBDeploymentDesc.getChildElementText( m_element, "role-name");
  }

	public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "role-ref:");
	System.out.println( Misc.getIndent( indentLevel+1) + "description: " + this.getDescription());
	System.out.println( Misc.getIndent( indentLevel+1) + "role-name:" + this.getRoleName());
	System.out.println( Misc.getIndent( indentLevel+1) + "role-link:" + this.getRoleLink());
  }
}
