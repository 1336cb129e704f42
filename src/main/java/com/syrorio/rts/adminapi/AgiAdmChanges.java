package com.syrorio.rts.adminapi;

/**
 * This interface should be implemented by configuration objects whose changes
 * can be temporarilly saved or canceled through the session object. Also
 * through the session object it can be stored persistently or discarded.
 * Therefore there should exist only one instance of such a configuration object
 * in order to correctly reflect it's current state in the system as a whole.
 *
 */
public interface AgiAdmChanges
{
	/**
	 * Cancel any temporarily unsaved changes of this objects properties. This
	 * method is invoked when the session that owns this element is reverting
	 * all unsaved changes across all objects it owns.
	 */
	public void cancelChanges()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;

	/**
	 * Save any temporarily unsaved changes of this objects properties. This
	 * method is invoked when the session that owns this element is saving
	 * all unsaved changes across all objects it owns.
	 */
	public void saveChanges()
		throws com.syrorio.rt.util.AgoUnrecoverableSystemException,
			   com.syrorio.rt.util.AgoSecurityException;
}
