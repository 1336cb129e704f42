/*
 * Checks that an imports code section, a declarations code section and a major.minor version, all
 * stored through MDHelper, survive writing the MetaData as text and parsing it back.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MDHelperTest
{
	@Test
	public void keepsCodeSectionsAndVersionInTheMetadata() throws Exception
	{
		MetaData agent = new MetaData("AGENT");
		assertNull(MDHelper.getImportsCodeString(agent));
		MDHelper.setImportsCodeString(agent, "import java.util.*;\n");
		MDHelper.setDeclarationsCodeString(agent, "int count;\n");
		MDHelper.setMetaDataVersion(agent, 2, 5);

		// The code strings are compared after trim, so only their text, not trailing newlines, has
		// to survive; version 2, 5 prints as "2.5".
		MetaData back = MetaDataParser.fromStream(MetaDataStreamer.toInputStream(agent, null, MetaDataStreamer.TO_TEXT));
		assertEquals("import java.util.*;", MDHelper.getImportsCodeString(back).trim());
		assertEquals("int count;", MDHelper.getDeclarationsCodeString(back).trim());
		assertEquals("2.5", MDHelper.versionToString(MDHelper.getMetaDataVersion(back)));
	}
}
