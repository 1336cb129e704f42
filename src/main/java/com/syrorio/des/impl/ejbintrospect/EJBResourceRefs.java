package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;

import org.w3c.dom.Element;

/**
	This class is the top level representation of the
	<code>resource-refs</code> tag in the deployment descriptor for the
	generated-code representation of EJB introspection.

	<p>The DOM structure that we take is this:
		<pre>
	resource-refs
		resource-ref
			...
		</pre>
	<p>Each resource-ref child is extracted into an EJBResourceRef child of this instance.
*/

public class EJBResourceRefs extends EJBBase implements Cloneable
{
  /**
	@param	resourceRefsElem	in:	the DOM node that represents this object
	*/
  EJBResourceRefs( EJBClassCache cache, Element resourceRefsElem)
  {
	super( cache, resourceRefsElem);
	// Child refs are built at once from the existing resource-ref elements.
	this.loadResourceRefs( resourceRefsElem);
  }

  /**
	<p>Add the named child to this EJBResourceRefs.

	@param	childTag	in:	name of the tag to add as a child (must be "resource-ref")
	@return		EJBBase	the new child
	*/
  public EJBBase addChild( String childTag)
  {
	// Only "resource-ref" is accepted. Any other tag prints a message and returns null, so callers
	// must check the result.
	if ( childTag.equals ("resource-ref"))
	{
	  Element elem;

	  // The DOM element is created first, so the new child always has a backing element.
	  elem = EJBDeploymentDesc.addResourceRef( m_element);
	  EJBResourceRef ref = new EJBResourceRef( m_cache, elem);
	  this.addChild( ref);
	  return ref;
	}
	System.out.println( "EJBResourceRefs:addChild inappropriate child tag name '" + childTag + "'");
	return null;
  }

  /**
	Get the resource references.

	@return	Enumeration	of EJBResourceRef members of this element
	@see #addChild
	*/
  public Enumeration getEJBResourceRefs()
  {
	// Children are selected by class, so only EJBResourceRef children appear.
	return this.getChildren( EJBResourceRef.class);
  }

  /**
	<p>Load the resource refs from the resource-refs element.
	*/
  private void loadResourceRefs( Element resourceRefsElem)
  {
	Enumeration		ee;
	Element			elem;
	EJBResourceRef	ref;

	// Only direct resource-ref children are loaded, in document order.
	ee = EJBDeploymentDesc.getChildren( resourceRefsElem, "resource-ref");
	while (ee.hasMoreElements())
	{
	  elem = (Element)ee.nextElement();
	  ref = new EJBResourceRef( m_cache, elem);
	  this.addChild( ref);
	}
  }

  /**
    Output some representation of the resource-refs element for the deployment descriptor

    @param indentLevel int indentation level
	*/
  public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "resource-refs:");
	Enumeration	ejbResourceRefsEnum = getEJBResourceRefs();
    while (ejbResourceRefsEnum.hasMoreElements())
	{
	  EJBResourceRef	ref = (EJBResourceRef)ejbResourceRefsEnum.nextElement();
	  ref.print( indentLevel + 1);
	}
  }
}
