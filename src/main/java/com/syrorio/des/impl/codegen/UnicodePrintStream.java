package com.syrorio.des.impl.codegen;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Prints generated Java source: characters beyond ASCII are written as \\uXXXX escapes, so the
 * source compiles in any encoding.
 */
public class UnicodePrintStream extends PrintStream {
	public UnicodePrintStream(OutputStream out) {
		super(out);
	}

	public void print(String s) {
		if (s == null) {
			super.print(s);
			return;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 128)
				buf.append(c);
			else {
				String hex = Integer.toHexString(c);
				buf.append("\\u");
				for (int n = hex.length(); n < 4; n++)
					buf.append('0');
				buf.append(hex);
			}
		}
		super.print(buf.toString());
	}

	public void print(char c) {
		print(String.valueOf(c));
	}

	public void print(Object o) {
		print(String.valueOf(o));
	}
}
