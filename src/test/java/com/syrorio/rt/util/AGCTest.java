package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class AGCTest
{
	/** An absolute location against a file code base keeps only the scheme, and a drive where the base has one. */
	@Test
	public void absoluteLocationsReplaceTheFileCodeBasesPath() throws Exception
	{
		assertEquals("file:/data/res/", AGC.buildRelativeUrl(new URL("file:/home/user/app/"), "/data/res/").toString());
		assertEquals("file:/C:/data/res/", AGC.buildRelativeUrl(new URL("file:/C:/app/"), "/data/res/").toString());
		assertEquals("file:/home/user/app/data/res/", AGC.buildRelativeUrl(new URL("file:/home/user/app/"), "data/res/").toString());
	}

	/** An application root without a jbrokerMQ lib directory, as the tests' root is, gives an empty library path. */
	@Test
	public void missingJbrokerMQLibDirectoryGivesAnEmptyPath()
	{
		assertEquals("", AGC.getJbrokerMQLibJarsZips());
	}
}
