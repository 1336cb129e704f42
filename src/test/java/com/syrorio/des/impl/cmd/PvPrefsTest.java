/*
 * Runs the Prefs command through ServerCommandTest.run to set the compiler and temp directory,
 * list the preferences to a file and read them back. It also checks that a bad -g value gives 999.
 */
package com.syrorio.des.impl.cmd;

import static org.junit.Assert.assertEquals;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.File;

import org.junit.Test;

public class PvPrefsTest {

	@Test
	public void entriesAreSetListedAndReadBack() throws Exception {
		File prefsFile = new File("Preferences.meta");
		boolean existed = prefsFile.exists();
		File listed = File.createTempFile("prefs", ".xml");
		try {
			assertEquals(0, ServerCommandTest.run(new String[] { "Prefs", "-c", "javac", "-t", "/tmp" }));
			assertEquals(0, ServerCommandTest.run(new String[] { "Prefs", "-s", listed.getPath() }));
			MetaData compiler = MetaDataParser.fromFile(listed.getPath()).findChild("COMPILER", null, null);
			assertEquals("javac", compiler.getStringValue("COMPILER"));
			assertEquals("/tmp", compiler.getStringValue("TempDir"));
			assertEquals(999, ServerCommandTest.run(new String[] { "Prefs", "-g", "maybe" }));
		} finally {
			listed.delete();
			// Preferences.meta in the working directory is removed only if the test created it.
			if (!existed)
				prefsFile.delete();
		}
	}
}
