package com.syrorio.rt.util;

import java.io.PrintStream;

/**
 * Hears when a monitored print stream closes.
 */
public interface AgiMonitoredStreamNotification {
	void notifyClosed(PrintStream stream);
}
