package com.syrorio.rt.event;

/**
 * A source of private events, delivered synchronously (firePrivateEvent) or on the event thread
 * (postPrivateEvent).
 */
public interface AgiPrivateEventProducer
{
	void addAgiPrivateListener(AgiPrivateListener listener);

	void removeAgiPrivateListener(AgiPrivateListener listener);

	boolean firePrivateEvent(int type, Object eventData);

	void postPrivateEvent(int type, Object eventData);
}
