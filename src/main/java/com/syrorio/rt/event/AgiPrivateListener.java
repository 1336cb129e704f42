package com.syrorio.rt.event;

/**
 * Receives the private events of a producer, such as a DataStore's row and reload events.
 */
public interface AgiPrivateListener
{
	void privateEvent(AgoEvent evt);
}
