package com.syrorio.rt.toolkit;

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
}
