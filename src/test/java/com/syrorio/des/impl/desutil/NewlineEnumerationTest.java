/*
 * Checks that NewlineEnumeration splits text into lines, counts them, and tells whether the
 * current line ended with a line break.
 */
package com.syrorio.des.impl.desutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewlineEnumerationTest {
	@Test
	public void splitsLinesAtEachLineEnd() {
		// The CR LF pair counts as one line end, so there are three lines: abc, an empty line and
		// def.
		NewlineEnumeration lines = new NewlineEnumeration("abc\r\n\ndef");
		assertEquals(3, lines.getLineCount());
		assertEquals("abc", lines.nextLine());
		assertTrue(lines.currentLineHasNewline());
		assertEquals("", lines.nextLine());
		assertEquals("def", lines.nextLine());
		assertFalse(lines.currentLineHasNewline());
		assertFalse(lines.hasMoreElements());
	}
}
