/*
 * Declares the same three child operations as AgiAdmContainer for a load-balancing element: add a
 * child by name, type and property table, fetch one by the same keys, and list children under
 * flags; it also takes on AgiAdmChanges.
 */
package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A load-balancing configuration element that holds child elements.
 */
public interface AgiAdmLBContainer extends AgiAdmLBElement, AgiAdmChanges
{
	public void addChild(String name, String type, Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public AgiAdmElementBase getChild(String name, String type, Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public Enumeration getChildren(int flags)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
