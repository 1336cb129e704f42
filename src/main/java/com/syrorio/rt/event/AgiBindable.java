package com.syrorio.rt.event;

/**
 * A control whose value an AgoBindingManager binds to data: it fires a property change (with
 * AgoPropertyChangeEvent change source 2) when the user changes the value.
 */
public interface AgiBindable
{
	void addPropertyChangeListener(java.beans.PropertyChangeListener listener);

	void removePropertyChangeListener(java.beans.PropertyChangeListener listener);
}
