package com.syrorio.rt.util;

/**
 * Where a tool reports what it does: messages, status lines, warnings and errors.
 */
public interface AgiMessageDisplay extends AgiStatusDisplay {
	void displayMessage(String message);

	void displayWarning(String message);

	void displayWarning(Throwable e);

	void displayWarning(Throwable e, String message);

	void displayError(String message);

	void displayError(Throwable e);

	void displayError(Throwable e, String message);
}
