/*
 * Gives read-only access to the children of a statistics element: one child by name, type and info
 * table, the subtypes children come in, and the children under option flags, either all or those
 * of one subtype.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A statistics element that holds child statistics elements.
 */
public interface AgiAdmStatContainer extends AgiAdmStatElement
{
	public AgiAdmElementBase getChild(String name, String type, Hashtable info)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	/**
	 * No add method is declared, so statistics children are only read through this interface.
	 */
	public String[] getChildSubtypes()
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public Enumeration getChildren(int options)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public Enumeration getChildren(int options, String subtype)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
