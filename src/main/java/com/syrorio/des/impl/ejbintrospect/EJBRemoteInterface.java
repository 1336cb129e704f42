package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.rt.util.Misc;

/**
 * This class represents the remote interface of an EJB.
*/
public class EJBRemoteInterface extends EJBClass implements PviEJBClassCacheInit, Cloneable
{
  /**
	Construct an EJBRemoteInterface object.

	*/
  public EJBRemoteInterface( EJBClassCache cache, Class cl)
  {
	// The cache is passed on so the interface's methods and types resolve through it.
	super( cache, cl);
  }

  /**
	Construct "empty" EJBRemoteInterface object.

	*/
  public EJBRemoteInterface( )
  {
	super() ;
  }

  public void print( int indentLevel)
  {
    System.out.println( Misc.getIndent( indentLevel) + "EJBRemoteInterface:");
	// The base output is indented one level below the header.
	super.print( indentLevel + 1);
  }
}
