package com.syrorio.rt.event;

/**
 * Told when a value fails validation; it may supply a corrected value on the event.
 */
public interface AgiValidationFailureListener
{
	void internalValidationFailed(AgoPropertyChangeEvent evt);
}
