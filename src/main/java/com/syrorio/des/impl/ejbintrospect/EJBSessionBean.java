package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import org.w3c.dom.Element;

public class EJBSessionBean extends EJBBean implements Cloneable
{

EJBSessionBean( EJBClassCache cache, Element bean, String implClassName ) throws ClassNotFoundException
{
	super( cache, bean, 0, implClassName );
}
/**
* Returns the session-type for this bean.
*/
public int getSessionType()
{
	// Read from the element on every call, never cached.
	return EJBDeploymentDesc.getSessionType( m_element );
}
/*
* Returns the transaction-type for this bean.
*/
public int getTransactionType()
{
	return EJBDeploymentDesc.getTransactionType( m_element );
}
/**
* Prints a textual representation of this element.
* @param indent Number of tabs to print.
*/
public void print( int indent )
{
	System.out.println( Misc.getIndent(indent) + "EJBSessionBean:" );
	// Only session type 1 prints as stateful. Every other value prints as stateless.
	System.out.println( Misc.getIndent(indent+1) + (getSessionType() == 1 ? "stateful" : "stateless") );
	System.out.println( Misc.getIndent(indent+1) + "transaction-type: " + getTransactionType() );
	super.print( indent+1 );
}
}
