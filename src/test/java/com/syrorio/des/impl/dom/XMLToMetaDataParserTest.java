/*
 * Checks that XMLToMetaDataParser.parse turns XML text into a MetaData tree. Each element carries
 * its attributes, its text value and a BufPos with its character span in the source. Mismatched
 * tags are rejected with a SAXException.
 */
package com.syrorio.des.impl.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.rt.util.MetaData;

import org.junit.Test;
import org.xml.sax.SAXException;

public class XMLToMetaDataParserTest {
	@Test
	public void readsElementsWithTheirSourcePositions() throws Exception {
		String xml = "<a x=\"1\">\n  <b>text</b>\n  <c/>\n</a>\n";
		MetaData doc = XMLToMetaDataParser.parse(xml, true, false);
		// The returned node is a document root, and the outer element is its first child.
		MetaData a = doc.getFirstChild();
		assertEquals("a", a.getType());
		assertEquals("1", a.getStringValue("x"));
		MetaData b = a.getFirstChild();
		assertEquals("text", b.getStringValue(XMLToMetaDataParser.META_XML_VALUE));
		BufPos pos = (BufPos) b.getProperty(XMLToMetaDataParser.META_BUFPOS);
		// The BufPos end is exclusive, so substring returns the whole element, tags included.
		assertEquals("<b>text</b>", xml.substring(pos.getStart(), pos.getEnd()));
		BufPos c = (BufPos) b.getNextMetaData().getProperty(XMLToMetaDataParser.META_BUFPOS);
		assertEquals("<c/>", xml.substring(c.getStart(), c.getEnd()));
	}

	@Test
	public void anElementEndsAtItsOwnClosingTagPastANestedOneOfTheSameName() throws Exception {
		String xml = "<r><n><n>i</n></n><m/></r>";
		MetaData n = XMLToMetaDataParser.parse(xml, true, false).getFirstChild().getFirstChild();
		BufPos pos = (BufPos) n.getProperty(XMLToMetaDataParser.META_BUFPOS);
		// The span must run to the outer n's own closing tag, not to the first </n> after it, or
		// the sibling m would start in the wrong place.
		assertEquals("<n><n>i</n></n>", xml.substring(pos.getStart(), pos.getEnd()));
		pos = (BufPos) n.getNextMetaData().getProperty(XMLToMetaDataParser.META_BUFPOS);
		assertEquals("<m/>", xml.substring(pos.getStart(), pos.getEnd()));
	}

	@Test
	public void stopsAtMalformedXml() throws Exception {
		try {
			XMLToMetaDataParser.parse("<a>\n<b>\n</a>\n", true, false);
			fail();
		} catch (SAXException x) {
			// The message must mention the unclosed </b>, met when </a> arrives.
			assertTrue(x.getMessage(), x.getMessage().indexOf("</b>") > 0);
		}
	}
}
