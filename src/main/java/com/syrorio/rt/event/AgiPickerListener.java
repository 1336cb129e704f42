/*
 * Listener contract with two callbacks, each taking an AgoEvent: picker selection accepted and
 * picker selection changed.
 */
package com.syrorio.rt.event;

public interface AgiPickerListener 
{
	void pickerSelectionAccepted (AgoEvent evt);
	void pickerSelectionChanged (AgoEvent evt);
}
