package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

/**
	This class is the representation of an element holding
	<code>method</code> children in the deployment descriptor for the
	generated-code representation of EJB introspection.

	<p>The DOM structure that we take is this:
		<pre>
	method-refs
		method
			...
		</pre>
	<p>Each method child is extracted into an EJBMethodRef child of this instance.
*/
public class EJBMethodRefs extends EJBBase implements Cloneable
{
  /**
	@param	methodRefsElem	in:	the DOM node that represents this object
	*/
  EJBMethodRefs( EJBClassCache c, Element methodRefsElem)
  {
	super( c, methodRefsElem);
	// Child refs are built at once from the method elements already in the DOM.
	this.loadMethodRefs( methodRefsElem);
  }

  /**
	<p>Add the named child to this EJBMethodRefs instance.

	@param	childTag	in:	name of the tag to add as a child (must be "method")
	@return		EJBBase	the new child
	*/
  public EJBBase addChild( String childTag)
  {
	// Only "method" is accepted. Any other tag prints a message and returns null, so callers must
	// check the result.
	if (childTag.equals( "method"))
	{

	  // The DOM element is created first and then wrapped, which keeps the DOM and the child list
	  // in step.
	  Element elem = EJBDeploymentDesc.addMethodRef( m_element);
	  EJBMethodRef child = new EJBMethodRef( m_cache, elem);
	  this.addChild( child);
	  return child;
	}
	System.out.println( "EJBMethodRefs:addChild inappropriate child tag name '" + childTag + "'");
	return null;
  }

  /**
  Get all the bean names specified in the method-refs method-ref element children.
  @return a possibly empty array of bean names.
  */
  public String[]	getBeanNames()
  {
	Enumeration	methodRefsEnum = this.getMethodRefs();
	Vector	v = new Vector();

	while (methodRefsEnum.hasMoreElements())
	{
	  EJBMethodRef	ref = (EJBMethodRef)methodRefsEnum.nextElement();

	  // One entry per ref. A bean named by several refs appears several times.
	  v.addElement( ref.getMethodBeanName());
	}
	return (String[])Misc.vectorToArray( v, String.class);  }

  /**
  Get the method names of all methods covered by the method-refs method-ref element children.
  @return an array of method names.
  */
  public String[] getMethodNames()
  {
	Enumeration	methodRefsEnum = this.getMethodRefs();
	Vector	v = new Vector();

	while (methodRefsEnum.hasMoreElements())
	{
	  EJBMethodRef	ref = (EJBMethodRef)methodRefsEnum.nextElement();

	  // Names are appended in ref order and are not de-duplicated.
	  Misc.addArrayElementsToVector( v, ref.getMethodNames());
	}
	return (String[])Misc.vectorToArray( v, String.class);
  }
  
  public Enumeration getMethodRefs()
  {
	return this.getChildren( "method");
  }

  public Enumeration getMethodRefs( String beanName)
  {
	Vector	v = new Vector();
	Enumeration	methodRefsEnum = this.getMethodRefs();

	while (methodRefsEnum.hasMoreElements())
	{
	  EJBMethodRef	ref = (EJBMethodRef)methodRefsEnum.nextElement();

	  // beanName must not be null. Refs without a bean name never match.
	  if (beanName.equals( ref.getMethodBeanName()))
	  {
		v.addElement( ref);
	  }
	}
	// The result enumerates a new vector, so later changes to the children do not affect it.
	return v.elements();
  }

  /**
	<p>Load the methods from the method-refs element.
	*/
  private void loadMethodRefs( Element methodRefsElem)
  {
	Enumeration ee = EJBDeploymentDesc.getChildren( methodRefsElem, "method");

	while (ee.hasMoreElements())
	{
	  EJBMethodRef	ref = new EJBMethodRef( m_cache, (Element)ee.nextElement());
	  this.addChild( ref);
	}
  }

  public void	print( int indentLevel)
  {
	System.out.println( Misc.getIndent( indentLevel) + "method-refs:");
	Enumeration ee = this.getMethodRefs();
	while (ee.hasMoreElements())
	{
	  EJBMethodRef ref = (EJBMethodRef)ee.nextElement();
	  ref.print( indentLevel + 1);
	}
  }
}
