package com.syrorio.rt.util;

import java.io.PrintStream;

/**
 * This is a small utility that allows you to dump out data in its byte format.
 * Each output line shows the bytes in hex followed by the same bytes as characters.
 * There is no close and show() may be called repeatedly.
 *
 */
public class AgHexDump {
	/**
	 * Dumps the bytes of each command line argument.
	 * 
	 * @param args java.lang.String[]
	 */
	public static void main(String[] args) {
		for (int i = 0; i < args.length; i++) {
			AgHexDump.show(args[i].getBytes(), System.out, 16);
		}
	}
	/**
	 * show
	 * @param obj the bytes to dump
	 * @param ps the stream to write to
	 * @param i number of bytes per line, must be greater than one
	 */
	public static void show(
		byte[] obj,
		PrintStream ps,
		int i) {
		// i is the number of bytes per line. Below 2 a message is printed instead of the dump; an
		// empty array prints nothing.
		if (i < 2) {
			ps.println("bad parameter passed into agHexdump.show, wrap must be greater than one");
			return;
		}
		int count = 0;
		int length = 0;
		int oldBytes = 0;
		String outLine = null;
		String convoutLine = null;
		String sep = "";
		byte [] buff  = new byte [ 1 ] ;

		for (int i1 = 0; i1 < obj.length; i1++) {
			length = i;
			// A full line is flushed before the next byte is added, and the remaining partial line
			// is printed after the loop. With i=16, 20 bytes print as lines of 16 and 4.
			if (count++ == length) {
				ps.println((outLine) + ":" + convoutLine);
				outLine = null;
				convoutLine = null;
				count = 1;
				sep = "";
			}
			buff[0] = obj[i1];
			oldBytes = buff[ 0 ] ;

			if (convoutLine == null)
				convoutLine = "";

			if (outLine == null)
				outLine = "";

			new Byte(buff[ 0 ]);
			// Each byte is decoded on its own with the platform charset, so multibyte characters
			// do not show as one character.
			convoutLine += new String(buff );
			// Hex is not zero-padded, so 0x0a prints as "a". Bytes are joined by "-", with none
			// after a line's last byte.
			outLine += sep + Integer.toHexString(oldBytes & 0xff);

			if (count < length)
				sep = "-";
			else
				sep = "";
		}

		if (outLine != null && convoutLine != null) {
			ps.println((outLine) + ":" + convoutLine);
		}

	}
}
