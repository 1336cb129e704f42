package com.syrorio.rt.util;

import java.io.PrintStream;

/**
 * An object that can print its state for diagnosis.
 */
public interface AgiDumpable {
	void dump(PrintStream out);
}
