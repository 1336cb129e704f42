package com.syrorio.rt.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer that tells its listener each time the delay passes, until it is stopped.
 */
public class AtTimer {
	private Timer m_timer = new Timer("AtTimer");
	private Object m_data;

	/**
	 * Starts the timer.
	 * @param listener who hears the expiries
	 * @param delay the time between expiries, in milliseconds
	 * @param data what the timer carries for the listener
	 */
	public AtTimer(final AtiTimerListener listener, long delay, Object data) {
		m_data = data;
		m_timer.schedule(new TimerTask() {
			public void run() {
				listener.timeExpired(AtTimer.this);
			}
		}, delay, Math.max(delay, 1));
	}

	public Object getData() {
		return m_data;
	}

	public void stop() {
		m_timer.cancel();
	}
}
