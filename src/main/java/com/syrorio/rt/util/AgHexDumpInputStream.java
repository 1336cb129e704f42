/*
 * Wraps an input stream so that bytes returned by the two read overrides are also printed as a hex
 * dump, to standard output unless another PrintStream is given.
 */
package com.syrorio.rt.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

public class AgHexDumpInputStream extends FilterInputStream {

	PrintStream m_out = System.out;
	InputStream m_stream;

	public AgHexDumpInputStream(InputStream stream) {
		super(stream);
		m_stream = stream;
	}

	public AgHexDumpInputStream(InputStream stream,PrintStream ps) {
		super(stream);
		m_stream = stream;
		m_out = ps;
	}

	/**
	 * @see InputStream#read()
	 */
	public int read() throws IOException {
		int b = m_stream.read();
		// A single byte is dumped only when read did not return -1 for end of stream.
		if (b >= 0) {
			byte [] v = new byte [ 1 ] ;
			v[0] = (byte) b;
			AgHexDump.show(v,m_out,16);
		}
		return b;
	}

	/**
	 * @see InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buff, int ioff, int ilen) throws IOException {
		int rc = m_stream.read(buff, ioff, ilen);
		if (rc > 0) {
			// Only the rc bytes actually filled are copied and dumped, so -1 or 0 prints nothing.
			byte [] v = new byte [ rc ] ;
			System.arraycopy(buff,ioff,v,0,rc);
			AgHexDump.show(v, m_out, 16);
		}
		return rc;
	}
}
