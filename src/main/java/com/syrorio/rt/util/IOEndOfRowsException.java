package com.syrorio.rt.util;

import java.io.IOException;

/**
 * Read from a row stream: the stream holds no more rows.
 */
public class IOEndOfRowsException extends IOException {
	public IOEndOfRowsException() {
	}

	public IOEndOfRowsException(String message) {
		super(message);
	}
}
