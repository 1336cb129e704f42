/*
 * Checks that AgoCmdLine separates value-less switches, switches with values and plain arguments,
 * and that expandArgs replaces a wildcard by the matching files.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AgoCmdLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void splitsSwitchesValuesAndArguments() {
		// The third argument lists switches without values (v, q) and the fourth those that take
		// one (o, x); o takes the rest of its own argument, x takes the next argument, and
		// -SS_skip is left out of the argument list.
		AgoCmdLine cl = AgoCmdLine.getCmdLine(new String[] { "-v", "-ofile", "-x", "val", "a", "-SS_skip", "b" }, "vq", "ox");
		assertTrue(cl.hasSwitch('v'));
		assertFalse(cl.hasSwitch('q'));
		assertEquals("file", cl.getSwitchString('o'));
		assertEquals("val", cl.getSwitchString('x'));
		assertArrayEquals(new String[] { "a", "b" }, cl.getArgList());
	}

	@Test
	public void expandsWildcardsAndReportsAPatternWithoutFiles() throws Exception {
		tmp.newFile("b.txt");
		tmp.newFile("a.txt");
		tmp.newFile("c.log");
		String dir = tmp.getRoot().getPath() + File.separator;
		// Of the three files only a.txt and b.txt match *.txt; they come back sorted and in the
		// place of the pattern, before plain, so the count is 3.
		AgoCmdLine cl = AgoCmdLine.getCmdLine(new String[] { dir + "*.txt", "plain" }, null, null);
		cl.expandArgs();
		assertEquals(3, cl.getExpandedArgCount());
		assertEquals(dir + "a.txt", cl.getExpandedArgString(0));
		assertEquals(dir + "b.txt", cl.getExpandedArgString(1));
		assertEquals("plain", cl.getExpandedArgString(2));
		try {
			// A pattern that matches no file raises FileNotFoundException from expandArgs.
			AgoCmdLine.getCmdLine(new String[] { dir + "*.zip" }, null, null).expandArgs();
			throw new AssertionError("no FileNotFoundException");
		} catch (FileNotFoundException expected) {
		}
	}
}
