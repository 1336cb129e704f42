package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Enumeration;

/**
 * A user of a server's security realm.
 */
public interface AgiAdmUser extends AgiAdmElement
{
	/**
	 * Returns the groups that the user belongs to.
	 */
	public Enumeration getGroups(boolean sort)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
