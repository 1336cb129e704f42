package com.syrorio.rt.util;

import java.io.OutputStream;

/**
 * An output stream that drops what is written to it.
 */
public class PvNullOutputStream extends OutputStream {
	public void write(int b) {
	}

	public void write(byte[] b, int off, int len) {
	}
}
