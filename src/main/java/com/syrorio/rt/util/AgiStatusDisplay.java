package com.syrorio.rt.util;

/**
 * Where a long task reports its progress, one status line at a time.
 */
public interface AgiStatusDisplay {
	void displayStatus(String message);
}
