/*
 * Listener contract with three AgoEvent callbacks: popup cancelled, popup selection accepted and
 * popup selection changed.
 */
package com.syrorio.rt.event;

public interface AgiPopupListener 
{
	void popupCancelled (AgoEvent evt);
	void popupSelectionAccepted (AgoEvent evt);
	void popupSelectionChanged (AgoEvent evt);
}
