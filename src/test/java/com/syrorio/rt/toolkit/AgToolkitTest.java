/*
 * Checks toolkit selection and external editor launch on Linux; through Assume both tests are
 * skipped on other systems.
 */
package com.syrorio.rt.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AgToolkitTest
{
	@Test
	public void linuxGetsTheUnixToolkit()
	{
		org.junit.Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		assertTrue(AgToolkit.getToolkit() instanceof UnixToolkit);
	}

	@Test
	public void theEditorGetsAPathWithASpaceWhole() throws Exception
	{
		org.junit.Assume.assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		// The temporary file name holds a space, and cat exits with 0 only when it receives the
		// whole path as one argument.
		java.io.File file = java.io.File.createTempFile("ag toolkit", ".txt");
		file.deleteOnExit();
		assertEquals(0, AgToolkit.getToolkit().launchExternalEditor("cat", file.getPath()).waitFor());
	}
}
