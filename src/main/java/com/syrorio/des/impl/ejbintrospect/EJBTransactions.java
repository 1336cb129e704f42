package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

public class EJBTransactions extends EJBBase implements Cloneable
{
	static Class stringClass, ejbTransactionClass;

EJBTransactions( EJBClassCache cache, Element transElem )
{
	super( cache, transElem );
	loadTransactions( transElem );
}
/**
* Adds a child, of the specified type, to this element.  This also adds an
* appropriate node to the DOM.
*/
public EJBBase addChild( String childTag )
{
	// We only care about container-transaction's
	if( !childTag.equals( "container-transaction" ) )
	{
		System.out.println( "EJBTransactions:addChild inappropriate child tag name '" + childTag + "'" );
		return null;
	}

	// Add a new node to the element
	Element transElem = EJBDeploymentDesc.addContainerTransaction( m_element );
	EJBTransaction trans = new EJBTransaction( m_cache, transElem );

	// Add
	addChild( trans );
	return trans;
}
/**
* Returns a String[] containing all of the method names in all of the transactions in the bean.
*/
public String[] getTransactionMethodNames()
{
	Vector v = new Vector();

	for( Enumeration transactions = getTransactions(); transactions.hasMoreElements(); )
	{
		EJBTransaction trans = (EJBTransaction)transactions.nextElement();
		// Names from every transaction are appended in order. A method listed in two transactions
		// appears twice.
		Misc.addArrayElementsToVector( v, trans.getMethodRefList().getMethodNames() );
	}
	return (String[]) Misc.vectorToArray( v, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) );
}
/**
* Returns an enumeration of all EJBTransaction children.
*/
public Enumeration getTransactions()
{
	// The class is looked up by name on first use and kept in the static field.
	return getChildren( ejbTransactionClass != null ? ejbTransactionClass : (ejbTransactionClass = loadClass("com.syrorio.des.impl.ejbintrospect.EJBTransaction")));
}
/**
* Returns an enumeration of all transactions for the specified bean.
*/
public Enumeration getTransactions( String beanName )
{
	// A transaction is included when any of its bean names matches. Each transaction appears at
	// most once.
	Vector v = new Vector();

	for( Enumeration transactions = getTransactions(); transactions.hasMoreElements(); )
	{
		EJBTransaction trans = (EJBTransaction)transactions.nextElement();
		String[] beanNames = trans.getMethodRefList().getBeanNames();
		if( Misc.contains(beanNames,beanName) )
			v.addElement( trans );
	}
	// Enumerates a local vector, so later changes to the children are not reflected.
	return v.elements();
}
/**
* Loads all transactions from the deployment descriptor.
*/
private void loadTransactions( Element transElem )
{
	// Wraps the existing elements. Unlike addChild(String), no new container-transaction node is
	// created.
	Enumeration containerTransactions = EJBDeploymentDesc.getContainerTransactions( transElem );
	while( containerTransactions.hasMoreElements() )
	{
		Element elem = (Element)containerTransactions.nextElement();
		addChild( new EJBTransaction(m_cache,elem) );
	}
}
/**
* Merges another set of transactions into this one.
*/
void merge( EJBTransactions trans, Vector errors )
{
	// Unlike role merging, there is no duplicate check. Every incoming transaction is copied, even
	// one identical to an existing entry.
	for( Enumeration e = trans.getTransactions(); e.hasMoreElements(); )
	{
		EJBTransaction theirTrans = (EJBTransaction)e.nextElement();

		// Add to our DOM
		Element newElem = copyInto( theirTrans );
		addChild( new EJBTransaction(m_cache,newElem) );
	}
}
/**
* Prints a textual representation of this element.
* @param indent Number of tabs to print.
*/
public void print( int indent )
{
	System.out.println( Misc.getIndent(indent) + "container-transactions:" );
	for( Enumeration transactions = getTransactions(); transactions.hasMoreElements(); )
	{
		EJBTransaction trans = (EJBTransaction)transactions.nextElement();
		trans.print( indent+1 );
	}
}
	// Utility
	static Class loadClass( String className )
	{
		try { return Class.forName( className ); }
		catch( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}	
}
