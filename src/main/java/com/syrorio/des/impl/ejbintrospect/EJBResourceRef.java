package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
	Representation of a resource-ref element of the deployment descriptor.
*/

public class EJBResourceRef extends EJBBase implements Cloneable
{
  /**
	@param	resRefElem	in:	the DOM node that represents this object
	*/
  EJBResourceRef( EJBClassCache cache, Element resRefElem)
  {
	super( cache, resRefElem);
  }

  /**
	Get the res-ref-name of this resource-ref

	@return	String	- the resource reference name
	@see	#getFactoryTypeName
	@see	#getResourceAuthType
	*/
  public String getFactoryReferenceName()
  {
	// The factory reference name is the res-ref-name element.
	return EJBDeploymentDesc.getResourceRefName( m_element);
  }

  /**
	Get the res-type of this resource-ref

  @return	String	- the resource type
  @see	#getFactoryReferenceName
  @see	#getResourceAuthType
  */
  public String getFactoryTypeName()
  {
	// The factory type name is the res-type element.
	return EJBDeploymentDesc.getResourceType( m_element);
  }

  /**
	Get the res-auth value of this resource-ref.

	@return	int	- the res-auth type
	@see	#getFactoryReferenceName
	@see	#getFactoryTypeName
	*/
  public int getResourceAuthType()
  {
		// res-auth is returned as an int code, not as the element text.
		return EJBDeploymentDesc.getResourceAuthType( m_element);
  }

  public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "resource-ref:");
	// The description comes from the base class and is printed even when absent.
	System.out.println( Misc.getIndent( indentLevel+1) + "description: " + this.getDescription());
	System.out.println( Misc.getIndent( indentLevel+1) + "res-ref-name: " + this.getFactoryReferenceName());
	System.out.println( Misc.getIndent( indentLevel+1) + "res-type: " + this.getFactoryTypeName());
	System.out.println( Misc.getIndent( indentLevel+1) + "res-auth: " + this.getResourceAuthType());
  }
}
