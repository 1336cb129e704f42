/*
 * Lets an element apply a queued server-level change: doSrvChanges receives the whole table of
 * changes at once.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

/**
 * Applies a queued server-level change (change kind 3).
 */
interface PiAdmSrvAllowsChanges extends PiAdmAllowsAttributeChanges
{
	public void doSrvChanges(Hashtable changes)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
