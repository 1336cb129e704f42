/*
 * Lets an element apply a queued property change: doSetProperties receives the table of properties
 * to set on it.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

import java.util.Hashtable;

/**
 * Applies a queued property change (change kind 1).
 */
interface PiAdmAllowsPropertyChanges extends PiAdmAllowsAttributeChanges
{
	public void doSetProperties(Hashtable props)
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
