package com.syrorio.rt.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Skipping to the end of a ByteBuffer or CharBuffer leaves nothing to read. */
public class BufferSkipTest
{
	@Test
	public void skippingToTheEndLeavesNothingToRead() throws Exception
	{
		ByteBufferInputStream in = new ByteBufferInputStream("abc".getBytes());
		assertEquals('a', in.read());
		assertEquals(2, in.skip(5));
		assertEquals(-1, in.read());

		CharBufferReader reader = new CharBufferReader("abc");
		assertEquals(3, reader.skip(3));
		assertEquals(-1, reader.read());
	}
}
