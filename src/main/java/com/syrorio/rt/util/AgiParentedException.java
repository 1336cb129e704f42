package com.syrorio.rt.util;

import java.util.Locale;

/**
 * An exception that wraps the exception that caused it and builds its message from a resource
 * manager in a given locale.
 */
public interface AgiParentedException {
	Throwable getExceptionParent();

	String getMessage(Locale locale);
}
