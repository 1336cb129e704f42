/*
 * Checks building a URL from a base and a relative reference, and taking a path relative to a root
 * folder.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URL;

import org.junit.Test;

/** buildUrlWithRelative: a base without a trailing '/' keeps its last segment (ElementName's items, PvAdmDatabase's actions). */
public class AgoURLHelperTest
{
	@Test
	public void relativeReferencesKeepTheBasesLastSegment() throws Exception
	{
		URL db = new URL("http://h:1/sales");
		// The base has no trailing slash, yet R/Meta/Tables/t lands under sales instead of
		// replacing it as java.net.URL resolution would.
		assertEquals("http://h:1/sales/R/Meta/Tables/t", AgoURLHelper.buildUrlWithRelative(db, "R/Meta/Tables/t").toString());
		assertEquals("http://h:1/sales?action=x", AgoURLHelper.buildUrlWithRelative(db, "?action=x").toString());
		// A reference starting with / replaces the whole path of the base.
		assertEquals("http://h:1/R/Administration", AgoURLHelper.buildUrlWithRelative(db, "/R/Administration").toString());
		assertEquals("http://h:1/sales/x", AgoURLHelper.buildUrlWithRelative(new URL("http://h:1/sales/"), "x").toString());
	}

	@Test
	public void relativePathsStayUnderTheRootFolder()
	{
		assertEquals("b/c.html", AgoURLHelper.getRelativePath("file:/app/root/b/c.html", "file:/app/root"));
		// root2 only shares a text prefix with root and is not under the root folder, so null
		// comes back.
		assertNull(AgoURLHelper.getRelativePath("file:/app/root2/c.html", "file:/app/root"));
	}
}
