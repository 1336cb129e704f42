package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

public class EJBTransaction extends EJBBase implements Cloneable
{
	private int m_transAttr = 0;
	private EJBMethodRefs m_methodRefs;

public EJBTransaction( EJBClassCache cache, Element transElement )
{
	super( cache, transElement );
	// The method refs wrap the same element as this transaction.
	m_methodRefs = new EJBMethodRefs( cache, transElement );
	// Read once here. Later reads return the field, not the element.
	m_transAttr = EJBDeploymentDesc.getContainerTransactionAttr( transElement );
}
/**
* Adds a child, of the specified tag, to this element.  This also adds an
* appropriate node to the DOM document.
*/
public EJBBase addChild( String childTag )
{
	// If its not a method tag, then we're not interested
	if( !childTag.equals( "method" ) )
	{
		System.out.println( "EJBTransaction:addChild inappropriate child tag name '" + childTag + "'" );
		return null;
	}

	// Method children are handed to the method-ref list, which receives the same tag.
	return m_methodRefs.addChild( childTag );
}
/**
* Returns the list of method ref's for this transaction container.
*/
public EJBMethodRefs getMethodRefList()
{
	return m_methodRefs;
}
/**
* Returns the transaction attribute for this container.
*/
public int getTransactionAttribute()
{ 
	return m_transAttr;
}
/**
* Prints a textual representation of this element.
* @param indent Number of tabs to print.
*/
public void print( int indent )
{
	System.out.println( Misc.getIndent(indent) + "container-transaction: " );
	System.out.println( Misc.getIndent(indent+1) + "description:" + getDescription() );
	getMethodRefList().print( indent+1 );
	System.out.println( Misc.getIndent(indent+1) + "transaction-attribute: " + getTransactionAttribute() ); 
}

/**
* Sets transaction attribute value
*/
public void setTransactionAttribute( int attr )
{
	// Only the in-memory value changes. Nothing here writes it to the element.
	m_transAttr = attr;
}
}
