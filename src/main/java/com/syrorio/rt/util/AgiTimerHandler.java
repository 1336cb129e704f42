package com.syrorio.rt.util;

/**
 * Receives the events of a timer it registered.
 */
public interface AgiTimerHandler {
	/**
	 * @param data what the handler registered with the timer
	 * @param at the time of the event, in milliseconds since the epoch
	 */
	void handleTimerEvent(Object data, long at);
}
