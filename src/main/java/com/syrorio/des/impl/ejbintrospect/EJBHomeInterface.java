/*
 * Wraps a home-interface class in the shared class cache through the superclass, and prints it
 * under an "EJBHomeInterface:" heading with the inherited details one level deeper.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

public class EJBHomeInterface extends EJBClass	implements PviEJBClassCacheInit, Cloneable
{
	public EJBHomeInterface()	{}

	public EJBHomeInterface(
		EJBClassCache cache,
		Class ejbHomeInterfaceClass)	
	{
		super(cache, ejbHomeInterfaceClass);
	}

	public void print(int indentLevel)
	{
		System.out.println(Misc.getIndent(indentLevel)+"EJBHomeInterface:");
		super.print(indentLevel+1);
	}
}
