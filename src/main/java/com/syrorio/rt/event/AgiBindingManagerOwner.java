package com.syrorio.rt.event;

/**
 * The owner of an AgoBindingManager (a page): it evaluates the bound expressions, shows
 * validation failures, and names the owner whose data it may use instead of its own.
 */
public interface AgiBindingManagerOwner
{
	/** The owner this one's data operations are handed to, or null for a top-level owner. */
	AgiBindingManagerOwner getProxyParent();

	void doValidationFailedUI(String message);
}
