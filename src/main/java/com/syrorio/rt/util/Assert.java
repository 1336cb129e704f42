package com.syrorio.rt.util;

/**
 * Checks of conditions that the code takes for granted. A failed check prints its message and
 * the stack of the caller on System.err and returns, so the caller goes on with its own fallback.
 */
public class Assert {
	public static void isTrue(boolean condition, String message) {
		if (!condition)
			condition(message);
	}

	public static void isFalse(boolean condition, String message) {
		if (condition)
			condition(message);
	}

	public static void isNonNull(Object obj, String message) {
		if (obj == null)
			condition(message);
	}

	public static void isNull(Object obj, String message) {
		if (obj != null)
			condition(message);
	}

	/** Reports a condition that should not occur. */
	public static void condition(String message) {
		printStackTrace("Assertion failed: " + message);
	}

	/** Reports an exception that should not occur. */
	public static void exception(Throwable ex, String message) {
		System.err.println("Unexpected exception: " + message);
		ex.printStackTrace();
	}

	/** Prints the message and the stack of the caller. */
	public static void printStackTrace(String message) {
		new Throwable(message).printStackTrace();
	}
}
