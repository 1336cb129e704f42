package com.syrorio.rt.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

/**
 * A text buffer to build and edit strings. Edits name a position and a count of characters;
 * substring takes a start and an end like String. translateBuffer puts arguments in place of
 * %1, %2, ... in the text.
 */
public class AgoEditBuffer {
	private StringBuilder m_buf;

	public AgoEditBuffer() {
		m_buf = new StringBuilder();
	}

	public AgoEditBuffer(int capacity) {
		m_buf = new StringBuilder(capacity);
	}

	public AgoEditBuffer(String s) {
		m_buf = new StringBuilder(s);
	}

	public AgoEditBuffer append(String s) {
		m_buf.append(s);
		return this;
	}

	public AgoEditBuffer append(Object obj) {
		m_buf.append(obj);
		return this;
	}

	public AgoEditBuffer append(char c) {
		m_buf.append(c);
		return this;
	}

	public AgoEditBuffer append(char[] chars) {
		m_buf.append(chars);
		return this;
	}

	public AgoEditBuffer append(char[] chars, int offset, int count) {
		m_buf.append(chars, offset, count);
		return this;
	}

	public AgoEditBuffer append(int i) {
		m_buf.append(i);
		return this;
	}

	public AgoEditBuffer append(long l) {
		m_buf.append(l);
		return this;
	}

	public AgoEditBuffer append(double d) {
		m_buf.append(d);
		return this;
	}

	public AgoEditBuffer append(boolean b) {
		m_buf.append(b);
		return this;
	}

	public int length() {
		return m_buf.length();
	}

	public void setLength(int length) {
		m_buf.setLength(length);
	}

	public char charAt(int pos) {
		return m_buf.charAt(pos);
	}

	public void setCharAt(int pos, char c) {
		m_buf.setCharAt(pos, c);
	}

	/** Empties the buffer. */
	public void reset() {
		m_buf.setLength(0);
	}

	/** Makes the string the whole text of the buffer. */
	public void reset(String s) {
		m_buf.setLength(0);
		m_buf.append(s);
	}

	public String substring(int start) {
		return m_buf.substring(start);
	}

	public String substring(int start, int end) {
		return m_buf.substring(start, end);
	}

	public int indexOf(String s) {
		return m_buf.indexOf(s);
	}

	public int indexOf(String s, int from) {
		return m_buf.indexOf(s, from);
	}

	/** The first position at or after from where s stands, case aside unless caseSensitive. */
	public int indexOf(String s, int from, boolean caseSensitive) {
		if (caseSensitive)
			return m_buf.indexOf(s, from);
		for (int i = Math.max(from, 0); i + s.length() <= m_buf.length(); i++)
			if (m_buf.substring(i, i + s.length()).equalsIgnoreCase(s))
				return i;
		return -1;
	}

	public int indexOf(char c, int from) {
		return m_buf.indexOf(String.valueOf(c), from);
	}

	public AgoEditBuffer insert(int pos, String s) {
		m_buf.insert(pos, s);
		return this;
	}

	public AgoEditBuffer insert(int pos, Object obj) {
		m_buf.insert(pos, obj);
		return this;
	}

	public AgoEditBuffer insert(int pos, char c) {
		m_buf.insert(pos, c);
		return this;
	}

	/** Inserts at pos all that the reader gives. */
	public void insertFromReader(Reader reader, int pos) throws IOException {
		StringBuilder text = new StringBuilder();
		char[] chars = new char[8192];
		int n;
		while ((n = reader.read(chars)) > 0)
			text.append(chars, 0, n);
		m_buf.insert(pos, text);
	}

	/** Deletes count characters from pos on. */
	public AgoEditBuffer delete(int pos, int count) {
		m_buf.delete(pos, pos + count);
		return this;
	}

	/** Replaces count characters from pos on with s. */
	public AgoEditBuffer replace(int pos, int count, String s) {
		m_buf.replace(pos, pos + count, s);
		return this;
	}

	/** Replaces every occurrence of from with to. */
	public AgoEditBuffer replace(String from, String to) {
		reset(StringMisc.replaceString(m_buf.toString(), from, to));
		return this;
	}

	/** Puts a backslash before each character of the text that is one of chars. */
	public void escape(String chars) {
		reset(StringMisc.escape(m_buf.toString(), chars));
	}

	/** Turns each \r\n and lone \r between start and end into \n. */
	public void fixLineTerminators(int start, int end) {
		for (int i = start; i < end && i < m_buf.length(); i++) {
			if (m_buf.charAt(i) == '\r') {
				if (i + 1 < m_buf.length() && m_buf.charAt(i + 1) == '\n') {
					m_buf.deleteCharAt(i);
					end--;
				} else
					m_buf.setCharAt(i, '\n');
			}
		}
	}

	/** Puts args[n-1] in place of each %n. */
	public void translateBuffer(String[] args) {
		translate(args, false);
	}

	/**
	 * Like translateBuffer for values of any type: a string goes in as a quoted literal with its
	 * quotes and backslashes escaped, null as null, any other value as its text.
	 */
	public void translateBufferEx(Object[] args) {
		translate(args, true);
	}

	private void translate(Object[] args, boolean literals) {
		StringBuilder out = new StringBuilder(m_buf.length());
		for (int i = 0; i < m_buf.length(); i++) {
			char c = m_buf.charAt(i);
			int j = i + 1;
			while (c == '%' && j < m_buf.length() && Character.isDigit(m_buf.charAt(j)))
				j++;
			int n = (j > i + 1) ? Integer.parseInt(m_buf.substring(i + 1, j)) : 0;
			if (n > 0 && args != null && n <= args.length) {
				Object arg = args[n - 1];
				if (literals && arg instanceof String)
					out.append('"').append(StringMisc.escape((String) arg, "\\\"")).append('"');
				else
					out.append(arg);
				i = j - 1;
			} else
				out.append(c);
		}
		reset(out.toString());
	}

	/** Writes the text to the writer. */
	public void writeChars(Writer writer) throws IOException {
		writer.write(m_buf.toString());
	}

	public String toString() {
		return m_buf.toString();
	}
}
