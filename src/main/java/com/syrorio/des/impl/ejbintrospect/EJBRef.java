package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

/**
	Representation of an ejb-ref element of the deployment descriptor.
*/

public class EJBRef extends EJBBase implements Cloneable
{
  /**
	Construct an EJBRef object from a DOM element tree.

	@param	cache	in:	the EJBClassCache in which the <class>EJBClass</class> object
		is located

	@param	ejbRefElem	in:	the DOM node that represents this object
	*/
  public EJBRef( EJBClassCache cache, Element ejbRefElem)
  {
	super( cache, ejbRefElem);
  }

  /**
	Get the name of the encapsulated ejb-ref

	@return	String	- the name of the ejb-ref
	*/
  public String getName()
  {
	return EJBDeploymentDesc.getEJBRefName( m_element);
  }

  /**
	Get the referenced bean's home interface

	@return	EJBHomeInterface	- the home interface of the referenced bean or null if its class is not found
	@see	#getReferencedBeanRemoteClass
	@see	#getReferencedBeanType
	@see	#getReferencedBeanLink
	*/
  public EJBHomeInterface getReferencedBeanHomeClass()
  {
	String			name;
	EJBClass		cl;
	EJBHomeInterface intf;


	name = this.getReferencedBeanHomeClassName();
	// The class is looked up only in the cache. A class not there gives null.
	cl = m_cache.findClass( name);
	if (cl != null)
	{
	  // A cached entry of the right kind is returned as is.
	  if ( cl instanceof EJBHomeInterface )
	  {
		return (EJBHomeInterface)cl;
	  }
	  else
	  {
		// re-add the cached class as a home interface
		m_cache.removeClass( name);
		// A cached entry of another EJBClass kind is replaced by one built as a home interface, so
		// later lookups by this name yield the home type. The cast relies on addClass creating an
		// instance of the named class.
		intf = (EJBHomeInterface)m_cache.addClass ( "com.syrorio.des.impl.ejbintrospect.EJBHomeInterface", name);
		return intf;
	  }
	}
	return null;
  }

  /**
	Get the referenced bean's home interface class name

	@return	String	- the home interface class name of the referenced bean
	@see	#getReferencedBeanRemoteClass
	@see	#getReferencedBeanType
	@see	#getReferencedBeanLink
	*/
  public String	getReferencedBeanHomeClassName()
  {
		return EJBDeploymentDesc.getEJBRefHomeClassName( m_element);
  }

  public String getReferencedBeanLink()
  {
		return EJBDeploymentDesc.getEJBRefLink( m_element);
  }

  /**
	Get the referenced bean's remote interface class

	@return	EJBRemoteInterface	- the remote interface of the referenced bean or null if its class is not found
	@see	#getReferencedBeanHomeClass
	@see	#getReferencedBeanType
	@see	#getReferencedBeanLink
	*/
  public EJBRemoteInterface getReferencedBeanRemoteClass()
  {
	String			name;
	EJBClass		cl;
	EJBRemoteInterface intf;


	name = this.getReferencedBeanRemoteClassName();
	// The lookup is by the remote class name from the descriptor and works like the home lookup.
	cl = m_cache.findClass( name);
	if (cl != null)
	{
	  if ( cl instanceof EJBRemoteInterface )
	  {
		return (EJBRemoteInterface)cl;
	  }
	  else
	  {
		// re-add the cached class as a remote interface
		m_cache.removeClass( name);
		// The entry is rebuilt as a remote interface under the same name, replacing the cached
		// class of another kind.
		intf = (EJBRemoteInterface)m_cache.addClass( "com.syrorio.des.impl.ejbintrospect.EJBRemoteInterface", name);
		return intf;
	  }
	}
	return null;
  }

  /**
	Get the referenced bean's remote interface CLASS NAME

	@return	String	- the remote interface class name of the referenced bean
	@see	#getReferencedBeanHomeClassName
	@see	#getReferencedBeanType
	@see	#getReferencedBeanLink
	*/
  public String getReferencedBeanRemoteClassName()
  {
		return EJBDeploymentDesc.getEJBRefRemoteClassName( m_element);
  }

  /**
	Get the referenced bean's type

	@return	int	- the type of the referenced bean
	@see	#getReferencedBeanHomeClass
	@see	#getReferencedBeanRemoteClass
	@see	#getReferencedBeanLink
	*/
  public int getReferencedBeanType()
  {
		// The type is returned as an int code from the descriptor, not as the element text.
		return EJBDeploymentDesc.getEJBRefType( m_element);
  }

  public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "ejb-ref:");
	System.out.println( Misc.getIndent( indentLevel+1) + "ejb-ref-name: " + this.getName());
	System.out.println( Misc.getIndent( indentLevel+1) + "ejb-ref-type: " + this.getReferencedBeanType());
	System.out.println( Misc.getIndent( indentLevel+1) + "home: " + this.getReferencedBeanHomeClassName());
	System.out.println( Misc.getIndent( indentLevel+1) + "remote: " + this.getReferencedBeanRemoteClassName());
	System.out.println( Misc.getIndent( indentLevel+1) + "link: " + this.getReferencedBeanLink());
  }
}
