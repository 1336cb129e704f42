package com.syrorio.rt.util;

import java.io.IOException;

/**
 * Read from a row stream: the server gave more rows than allowed.
 */
public class IOTooManyRowsException extends IOException {
	public IOTooManyRowsException() {
	}

	public IOTooManyRowsException(String message) {
		super(message);
	}
}
