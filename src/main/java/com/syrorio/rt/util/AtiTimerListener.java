package com.syrorio.rt.util;

/**
 * Hears when an AtTimer expires.
 */
public interface AtiTimerListener {
	void timeExpired(AtTimer timer);
}
