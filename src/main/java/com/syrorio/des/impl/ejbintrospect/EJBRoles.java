package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;

public class EJBRoles extends EJBBase implements Cloneable
{
	/**
	 * Looked up by name on first use and kept in these static fields for later calls.
	 */
	static Class stringClass, ejbRoleClass;

EJBRoles( EJBClassCache cache, Element rolesElem )
{
	super( cache, rolesElem );
	loadRoles( rolesElem );
}
/**
* Adds a child, of the specified type, to this element.  This also adds an
* appropriate node to the DOM.
*/
public EJBBase addChild( String childTag )
{
	// Only security-role children are accepted
	if( !childTag.equals( "security-role" ) )
	{
		// Any other tag is rejected with a printed message and a null result.
		System.out.println( "EJBRoles:addChild inappropriate child tag name '" + childTag + "'" );
		return null;
	}

	// Add this as a new node in the element
	Element roleElem = EJBDeploymentDesc.addRole( m_element );
	EJBRole role = new EJBRole( roleElem );

	// Done
	addChild( role );
	return role;
}
/**
* Returns a String[] containing all of the roles in the bean.
*/
public String[] getRoleNames()
{
	Vector v = new Vector();
	for( Enumeration roles = getRoles(); roles.hasMoreElements(); )
	{
		EJBRole role = (EJBRole)roles.nextElement();
		v.addElement( role.getName() );
	}
	return (String[]) Misc.vectorToArray( v, stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) );
}
/**
* Returns an enumeration of all EJBRole children.
*/
public Enumeration getRoles()
{
	return getChildren( ejbRoleClass != null ? ejbRoleClass : (ejbRoleClass = loadClass("com.syrorio.des.impl.ejbintrospect.EJBRole")));
}
/**
* Returns true if the specified role is contained in this bean.
*/
public boolean hasRole( String roleName )
{
	// Rebuilds the full name array on every call, so each check walks all roles.
	String[] roles = getRoleNames();
	return Misc.contains( roles, roleName );
}
/**
* Loads all roles from the deployment descriptor.
*/
private void loadRoles( Element rolesElem )
{
	Enumeration roles = EJBDeploymentDesc.getRoles( rolesElem );
	// Wraps the existing role elements. Unlike addChild(String), no new DOM node is created.
	for( ; roles.hasMoreElements(); )
		addChild( new EJBRole((Element)roles.nextElement()) );
}
/**
* Merges another set of roles into this one.
*/
void merge( EJBRoles roles, Vector errors )
{
	for( Enumeration e = roles.getRoles(); e.hasMoreElements(); )
	{
		EJBRole theirRole = (EJBRole)e.nextElement();
		// Roles are matched by name. A name we already hold is skipped, including one added
		// earlier in this same loop.
		if( hasRole( theirRole.getName() ) )
			continue;

		// Add to our DOM
		Element newElem = copyInto( theirRole );
		addChild( new EJBRole(newElem) );
	}
}
/**
* Prints a textual representation of this element.
* @param indent Number of tabs to print.
*/
public void print( int indent )
{
	System.out.println( Misc.getIndent(indent) + "roles:" );
	for( Enumeration roles = getRoles(); roles.hasMoreElements(); )
	{
		EJBRole role = (EJBRole)roles.nextElement();
		role.print( indent+1 );
	}
}
	// Utility
	static Class loadClass( String className )
	{
		try { return Class.forName( className ); }
		catch( ClassNotFoundException e )
		{
			// Turns the checked exception into an Error so callers need not declare it.
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}	
}
