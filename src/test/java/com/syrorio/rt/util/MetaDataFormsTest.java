/*
 * Checks the MetaDataStreamer formats against MetaDataParser. A sample tree is passed through the
 * binary, text, compact-text and XML forms in turn, and its final text output must equal the text
 * output of the original. Other tests write to a file URL whose path has a space, check that each
 * accepted header and a leading XML tag is detected while other input is rejected with a line
 * number, and check that text parse errors report a line.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;

import org.junit.BeforeClass;
import org.junit.Test;

public class MetaDataFormsTest
{
	/** The settings, as a program's start makes them: XML parsing loads the DTD catalog they name, once. */
	@BeforeClass
	public static void settings()
	{
		AgRuntime.init(null, new String[0], null);
	}

	private static MetaData sample()
	{
		MetaData top = new MetaData("Application");
		// Name holds a quote and a newline, and Tags holds a backslash and a quote, so every text
		// form has to escape them.
		top.setValue("Name", "Demo \"app\"\nline two");
		top.setValue("Version", 3);
		top.setValue("Size", 1234567890123L);
		top.setValue("Ratio", 0.75);
		top.setValue("Enabled", true);
		// The values cover int, long, double, boolean, int, String and byte arrays with negative
		// items, a Color and a Date, so every form has to keep each type.
		top.setValue("Ports", new int[] { 80, 443, -1 });
		top.setValue("Tags", new String[] { "alpha", "b\\e\"ta" });
		top.setValue("Data", new byte[] { 0, -1, 127, -128 });
		top.setValue("Tint", new Color(0x336699));
		top.setValue("When", new java.util.Date(0));
		top.setValue("Content-Type", "text/x-silver-package");
		MetaData page = top.addChild();
		page.setType("Page");
		page.setValue("Name", "index");
		// One untyped grandchild, plus a typed child added through addChild(MetaData), covers both
		// ways of making children.
		page.addChild().setValue("Name", "untyped child");
		top.addChild(new MetaData("Page")).setValue("Name", "about");
		return top;
	}

	private static String text(MetaData meta) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Text output is the reference form: two trees count as equal when their text matches.
		MetaDataStreamer.toStream(meta, out, null, MetaDataStreamer.TO_TEXT);
		return out.toString("UTF-8");
	}

	private static MetaData reparse(MetaData meta, int mode) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetaDataStreamer.toStream(meta, out, null, mode);
		// No mode is passed to the parser; it has to tell the format from the bytes alone.
		return MetaDataParser.fromStream(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void roundTripsBetweenBinaryTextAndXml() throws Exception
	{
		MetaData meta = sample();
		String expected = text(meta);
		// Each stage parses the output of the stage before it, so a loss in any one form shows up
		// in the final text comparison.
		MetaData viaBinary = reparse(meta, MetaDataStreamer.ALL_OBJECTS);
		MetaData viaText = reparse(viaBinary, MetaDataStreamer.TO_TEXT);
		MetaData viaCompact = reparse(viaText, MetaDataStreamer.TO_COMPACT_TEXT);
		MetaData viaXml = reparse(viaCompact, MetaDataStreamer.TO_XML);
		assertEquals(expected, text(viaXml));
		assertEquals(new Color(0x336699), viaXml.getObjectValue("Tint"));
		assertEquals(new java.util.Date(0), viaXml.getObjectValue("When"));
		assertEquals("untyped child", viaXml.getFirstChild().getFirstChild().getStringValue("Name"));
	}

	@Test
	public void writesAFileUrlWhosePathHasASpace() throws Exception
	{
		// toURI encodes the space in "my pages" as %20, so writing and reading have to work with
		// an encoded file URL.
		File dir = new File(java.nio.file.Files.createTempDirectory("meta").toFile(), "my pages");
		assertTrue(dir.mkdir());
		URL url = new File(dir, "page.meta").toURI().toURL();
		MetaDataStreamer.toURL(sample(), url, null, MetaDataStreamer.TO_TEXT);
		assertEquals(text(sample()), text(MetaDataParser.fromURL(url)));
	}

	@Test
	public void sniffsEachHeaderAndRejectsOtherInput() throws Exception
	{
		String body = "\"T\" { N = 1; }";
		// The last header is empty, which checks that a body with no header line is also accepted.
		String[] headers = { "// MetaDataStreamer output\r\n", "// AgMetaText 2.0\r\n", "// AgMetaText Version C\r\n", "" };
		for (int i = 0; i < headers.length; i++)
		{
			MetaData meta = MetaDataParser.fromStream(new ByteArrayInputStream((headers[i] + body).getBytes("UTF-8")));
			assertEquals("T", meta.getType());
			assertEquals(1, meta.getIntValue("N", 0));
		}
		// The spaces before '<' must not stop the input from being read as XML.
		MetaData xml = MetaDataParser.fromStream(new ByteArrayInputStream("  <T isObject=\"true\"><N type=\"Integer\">2</N></T>".getBytes("UTF-8")));
		assertEquals(2, xml.getIntValue("N", 0));

		byte[] junk = "this is not metadata".getBytes("UTF-8");
		assertNull(MetaDataParser.parseStream(new ByteArrayInputStream(junk), null, null, true));
		try
		{
			MetaDataParser.fromStream(new ByteArrayInputStream(junk));
			fail("junk was parsed");
		}
		catch (MalformedMetaDataException e)
		{
			assertTrue(e.getMessage(), e.getMessage().indexOf("line 1") >= 0);
		}
	}

	@Test
	public void textParserReportsTheLineOfAnError() throws Exception
	{
		// The three faults are a missing value, a string inside an ints list, and input that ends
		// before the closing brace.
		String[] bad = { "\"A\" {\n  x = ;\n}", "\"A\" {\n  x = ints [1, \"2\"];\n}", "\"A\" {\n  x = 1;\n" };
		for (int i = 0; i < bad.length; i++)
		{
			try
			{
				MetaDataParser.fromStream(new ByteArrayInputStream(("// AgMetaText Version C\r\n" + bad[i]).getBytes("UTF-8")));
				fail("parsed: " + bad[i]);
			}
			catch (MalformedMetaDataException e)
			{
				assertTrue(e.getMessage(), e.getMessage().indexOf("line ") >= 0);
			}
		}
	}
}
