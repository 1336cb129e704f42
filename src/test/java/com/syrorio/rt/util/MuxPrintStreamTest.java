/*
 * Checks that MuxPrintStream writes to the stream it was built with and to each added stream, and
 * stops writing to a stream once it is removed.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class MuxPrintStreamTest {
	@Test
	public void writesToEveryChildUntilItIsRemoved() {
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		ByteArrayOutputStream second = new ByteArrayOutputStream();
		PrintStream secondStream = new PrintStream(second, true);
		MuxPrintStream mux = new MuxPrintStream(new PrintStream(first, true));
		mux.addStream(secondStream);
		mux.print("both ");
		mux.print(42);
		// Only "both " and the digits of 42 reach the second stream, because they were printed
		// before it was removed.
		mux.removeStream(secondStream);
		mux.print(" first only");
		mux.flush();
		assertEquals("both 42 first only", first.toString());
		assertEquals("both 42", second.toString());
	}
}
