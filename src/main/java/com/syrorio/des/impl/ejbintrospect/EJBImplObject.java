/*
 * Wraps an implementation class in the shared class cache through the superclass, and prints it
 * under an "EJBImplObject:" heading with the inherited details one level deeper.
 */
package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

public class EJBImplObject extends EJBClass	implements PviEJBClassCacheInit, Cloneable
{
	public EJBImplObject()	{}

	public EJBImplObject(
		EJBClassCache cache,
		Class ejbImplObjectClass)	
	{
		super(cache, ejbImplObjectClass);
	}

	public void print(int indentLevel)
	{
		System.out.println(Misc.getIndent(indentLevel)+"EJBImplObject:");
		super.print(indentLevel+1);
	}
}
