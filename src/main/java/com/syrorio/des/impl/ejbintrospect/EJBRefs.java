package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
	This class is the top level representation of the
	<code>ejb-refs</code> tag in the deployment descriptor for the
	generated-code representation of EJB introspection.

	<p>The DOM structure that we take is this:
		<pre>
	ejb-refs
		ejb-ref
			...
		</pre>
	<p>Each ejb-ref child is extracted into an EJBRef child of this instance.
*/

public class EJBRefs extends EJBBase implements Cloneable
{
  /**
	@param	refsElem	in:	the DOM node that represents this object
	*/
  EJBRefs( EJBClassCache c, Element refsElem)
  {
	super( c, refsElem);
	this.loadRefs( refsElem);
  }

  /**
	<p>Add the named child to this EJBRefs instance.

	@param	childTag	in:	name of the tag to add as a child (must be "ejb-ref")
	@return		EJBBase	the new child
	*/
  public EJBBase addChild( String childTag)
  {
	// Only "ejb-ref" is accepted. Any other tag prints a message and returns null.
	if (childTag.equals( "ejb-ref"))
	{
	  EJBBase	child ;
	  Element elem;

	  // A new ejb-ref element is added to the DOM before it is wrapped and registered as a child.
	  elem = EJBDeploymentDesc.addEJBRef( m_element);
	  child = new EJBRef( m_cache, elem);
	  this.addChild( child);
	  return child;
	}
	System.out.println( "EJBRefs:addChild inappropriate child tag name '" + childTag + "'");
	return null;
  }

  /**
	@see #addChild
	*/
  public Enumeration getEJBRefs()
  {
	// Children are selected by class, so only EJBRef children are enumerated.
	return this.getChildren( EJBRef.class);
  }

  /**
	<p>Load the refs from the ejb-refs element.
	*/
  private void loadRefs( Element refsElem)
  {
	Enumeration		ee;
	Element			elem;
	EJBRef			ref;

	// Only direct ejb-ref children are loaded, in document order.
	ee = EJBDeploymentDesc.getChildren( refsElem, "ejb-ref");
	while (ee.hasMoreElements())
	{
	  elem = (Element)ee.nextElement();
	  ref = new EJBRef( m_cache, elem);
	  this.addChild( ref);
	}
  }

	public void	print( int indentLevel)
	{
		System.out.println( Misc.getIndent( indentLevel) + "ejb-refs:");
		Enumeration	ejbRefsEnum = this.getEJBRefs();
		while (ejbRefsEnum.hasMoreElements())
        {
		  EJBRef	ref = (EJBRef)ejbRefsEnum.nextElement();
		  ref.print( indentLevel + 1);
		}
	}
}
