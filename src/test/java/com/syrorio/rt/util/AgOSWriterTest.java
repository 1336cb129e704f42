/*
 * Writes 20000 characters through AgOSWriter in UTF-8 and checks that the bytes decode back to the
 * same text.
 */
package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class AgOSWriterTest
{
	@Test
	public void writesTheSameBytesAsTheJavaWriter() throws Exception
	{
		char[] text = new char[20000];
		for (int i = 0; i < text.length; i++)
			text[i] = (char) ('a' + i % 26);
		// One non-ASCII character so that a two-byte UTF-8 sequence is part of the output.
		text[7] = '\u00e9';
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AgOSWriter writer = new AgOSWriter(out, "UTF-8");
		writer.write(text, 0, text.length);
		writer.flush();
		assertEquals(new String(text), new String(out.toByteArray(), "UTF-8"));
	}
}
