package com.syrorio.rts.adminapi;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;

/**
 * An object deployed to a server (a jar of the Jars directory).
 */
public interface AgiAdmDeployedObject extends AgiAdmElement
{
	public boolean isActive()
		throws AgoUnrecoverableSystemException, AgoSecurityException;

	public void shutdown()
		throws AgoUnrecoverableSystemException, AgoSecurityException;
}
