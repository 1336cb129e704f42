package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An administration element that holds child elements.
 */
public interface AgiAdmContainer extends AgiAdmElement
{
	public void addChild(String name, String type, Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public AgiAdmElementBase getChild(String name, String type, Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	/**
	 * Returns the children of this element (AgiAdmElementBase objects).
	 */
	public Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
