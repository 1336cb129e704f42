/*
 * Checks the text AgHexDump.show prints: for each run of up to wrap bytes, one line with the hex
 * values joined by -, a colon, then the same bytes as characters.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class AgHexDumpTest {
	/**
	 * Collects the dump in memory; the PrintStream flushes at each line end.
	 */
	private static String dump(byte[] bytes, int perLine) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AgHexDump.show(bytes, new PrintStream(out, true), perLine);
		return out.toString();
	}

	@Test
	public void dumpsBytesInHexThenAsText() {
		assertEquals("48-69:Hi" + System.lineSeparator(), dump("Hi".getBytes(), 16));
	}

	@Test
	public void wrapsLinesAndRejectsAWidthBelowTwo() {
		assertEquals("61-62:ab" + System.lineSeparator() + "63:c" + System.lineSeparator(), dump("abc".getBytes(), 2));
		// A wrap of 1 prints one error line and no dump.
		assertEquals("bad parameter passed into agHexdump.show, wrap must be greater than one" + System.lineSeparator(),
			dump("abc".getBytes(), 1));
	}

	@Test
	public void everyLineHoldsTheWrapCount() {
		String nl = System.lineSeparator();
		// abcdefg with wrap 2 gives three full lines of two bytes and a last line with the one
		// byte left.
		assertEquals("61-62:ab" + nl + "63-64:cd" + nl + "65-66:ef" + nl + "67:g" + nl, dump("abcdefg".getBytes(), 2));
	}
}
