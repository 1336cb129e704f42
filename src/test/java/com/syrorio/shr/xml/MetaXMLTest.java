/*
 * Round-trips a MetaData tree through MetaDataStreamer's XML form and MetaXMLParser, then checks
 * that JDOMUtil edits touch only the named child. The parser must be given its stream by init
 * before getMetaData is called.
 */
package com.syrorio.shr.xml;

import static org.junit.Assert.assertEquals;

import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.jdom.Element;
import org.junit.Test;

public class MetaXMLTest
{
	@Test
	public void xmlKeepsSerializedObjectsAndLongByteArrays() throws Exception
	{
		MetaData meta = new MetaData("Top");
		Hashtable table = new Hashtable();
		table.put("k", "v");
		meta.setValue("Table", table);
		byte[] bytes = new byte[40];
		// A non-zero last byte shows whether the whole 40-byte array survives, not just a prefix.
		bytes[39] = 7;
		meta.setValue("Bytes", bytes);
		// Text holding markup characters and a CDATA terminator must come back unchanged.
		meta.setValue("Text", "a < b && c ]]> d");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MetaDataStreamer.toStream(meta, out, null, MetaDataStreamer.TO_XML);
		MetaXMLParser parser = new MetaXMLParser();
		parser.init(new ByteArrayInputStream(out.toByteArray()), null, null);
		MetaData back = parser.getMetaData(null);

		assertEquals(table, back.getObjectValue("Table"));
		assertEquals(Arrays.toString(bytes), Arrays.toString((byte[]) back.getObjectValue("Bytes")));
		assertEquals("a < b && c ]]> d", back.getStringValue("Text"));
	}

	@Test
	public void jdomUtilRemovesAndInsertsOneChildKeepingItsSiblings() throws Exception
	{
		Element parent = new Element("p");
		for (String name : new String[] { "x", "y", "z" })
			JDOMUtil.addChild(parent, name);
		// Setting y to null is expected to remove that child and leave x and z; w is then inserted
		// at index 0, giving wxz.
		JDOMUtil.setValue(parent, "y", (Object) null);
		JDOMUtil.addChild(parent, parent.getChildren(), new Element("w"), 0);
		StringBuilder names = new StringBuilder();
		for (Object child : parent.getChildren())
			names.append(((Element) child).getName());
		assertEquals("wxz", names.toString());
	}
}
