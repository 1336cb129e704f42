/*
 * Checks that AgoRsrcMgr falls back to NoSuchRsrc#id followed by the non-null arguments when its
 * bundle cannot be read, and fills the arguments into the bundle's text when it can; an id missing
 * from a readable bundle gives the same fallback form.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AgoRsrcMgrTest {
	@Test
	public void withoutABundleGivesBundleNameIdAndArguments() {
		AgoRsrcMgr ic = new AgoRsrcMgr("com/syrorio/rt/util/", "NoSuchRsrc%1.123");
		assertEquals("NoSuchRsrc#12", ic.getString(12));
		assertEquals("NoSuchRsrc#5: a.jar, 404", ic.buildMessage(5, "a.jar", Integer.valueOf(404)));
		assertEquals("NoSuchRsrc#5: 404", ic.buildMessage(5, null, "404"));
	}

	@Test
	public void readsTheBundleAndFillsInTheArguments() {
		AgoRsrcMgr ic = new AgoRsrcMgr("com/syrorio/rt/util/", "TestRsrc%1.123");
		assertEquals("Cannot open x.txt (denied)", ic.buildMessage(7, "x.txt", "denied"));
		assertEquals("TestRsrc#8", ic.getString(8));
	}
}
