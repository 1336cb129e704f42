/*
 * Checks the StringMisc string helpers and the Misc array and Vector helpers on small inputs.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import org.junit.Test;

public class MiscTest {
	@Test
	public void stringConversions() {
		assertEquals("a-b-", StringMisc.replaceString("a%1b%1", "%1", "-"));
		// escape puts a backslash before each character listed in the second argument; unescape
		// with "\\" undoes it.
		assertEquals("it\\'s \\\\", StringMisc.escape("it's \\", "'\\"));
		assertEquals("it's \\", StringMisc.unescape("it\\'s \\\\", "\\"));
		// The leading and doubled separators produce no empty items.
		assertArrayEquals(new String[] { "a.jar", "b.jar" }, StringMisc.split(" a.jar  b.jar", " "));
		assertEquals("jar", StringMisc.getExtension("lib/a.b/x.jar"));
		// The last path segment has no dot, so the result is null, even though the directory "a.b"
		// has one.
		assertEquals(null, StringMisc.getExtension("lib/a.b/x"));
		assertEquals("x", StringMisc.getBaseName("lib/a.b/x.jar"));
	}

	@Test
	public void arrayConversions() {
		Vector v = new Vector();
		v.addElement("a");
		Misc.addArrayElementsToVector(v, new String[] { "b", "c" });
		assertEquals(3, v.size());
		assertArrayEquals(new String[] { "a", "b", "c" }, (String[]) Misc.vectorToArray(v, String.class));
		// Arrays are compared item by item, with null matching null; one null side against a
		// non-null value gives false.
		assertTrue(Misc.equals(new String[] { "a", null }, new String[] { "a", null }));
		assertFalse(Misc.equals("a", null));
		assertArrayEquals(new String[] { "a", "b" }, (String[]) Misc.removeArrayElement(new String[] { "a", "x", "b" }, "x"));
	}
}
