/*
 * Lets an element apply a queued permissions change: doSetPermissions receives the permissions
 * table together with a URL and a name.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.net.URL;
import java.util.Hashtable;

/**
 * Applies a queued permissions change (change kind 2).
 */
interface PiAdmAllowsPermissionsChanges extends PiAdmAllowsAttributeChanges
{
	public void doSetPermissions(Hashtable perms, URL url, String name)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
