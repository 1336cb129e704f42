/*
 * Splits a string into lines at '\r', '\n' or a "\r\n" pair and hands them out through
 * Enumeration. nextLine moves m_start and m_end across each line, hasMoreLines compares m_end with
 * the last index, and currentLineHasNewline reads the character at m_end, so it describes the line
 * nextLine last returned. getLineCount counts on its own and caches its answer in m_lineCount,
 * where -1 means not yet counted.
 */
package com.syrorio.des.impl.desutil;

import java.util.Enumeration;

public class NewlineEnumeration implements Enumeration {
	private String m_str;
	private int m_start;
	private int m_end;
	private int m_length;
	private int m_lineCount = -1;

	public NewlineEnumeration(String str) {
		m_str = str;
		m_length = str.length();
		if (m_length == 0) {
			// Special handling for empty strings.
			m_start = m_end = 0;
			m_lineCount = 0;
		} else {
			// Starting at -1 lets the pre-increment in nextLine begin the first line at index 0.
			m_end = m_start = -1;
		}
	}

	public boolean currentLineHasNewline() {
		return (m_end < m_length) && (m_str.charAt(m_end) == '\n');
	}

	public int getLineCount() {
		int ndx;

		if (m_lineCount == -1) {
			ndx = m_length - 1;
			m_lineCount = 1;
			// The pre-decrement skips the last character, and only '\n' is counted: "abc\r\ndef"
			// (length 8) scans indexes 6 down to 0, finds one '\n' and returns 2.
			while (--ndx >= 0) {
				if (m_str.charAt(ndx) == '\n') {
					m_lineCount++;
				}
			}
		}
		return m_lineCount;
	}

	public boolean hasMoreElements() {
		return hasMoreLines();
	}

	public boolean hasMoreLines() {
		// A break in the final position leaves m_end at length-1, so "a\n" yields only "a" and no
		// empty last line.
		return m_end < m_length - 1;
	}

	public static void main(String argv[]) {
		NewlineEnumeration enderator = new NewlineEnumeration("");

		System.out.println("Empty string enum has " + enderator.getLineCount() + " lines");
		while (enderator.hasMoreElements()) {
			System.out.println("Line text was: <" + enderator.nextLine() + "> newline ? " + enderator.currentLineHasNewline());
		}

		enderator = new NewlineEnumeration("\r\na\r\nbc\r\n\r\n\nd\nef\r\n\r\n");
		System.out.println("Test string enum has " + enderator.getLineCount() + " lines");
		while (enderator.hasMoreElements()) {
			System.out.println("Line text was: <" + enderator.nextLine() + "> newline ? " + enderator.currentLineHasNewline());
		}

		enderator = new NewlineEnumeration("abc\r\ndef");
		System.out.println("Test string abc<cr><lf> enum has " + enderator.getLineCount() + " lines");
		while (enderator.hasMoreElements()) {
			System.out.println("Line text was: <" + enderator.nextLine() + "> newline ? " + enderator.currentLineHasNewline());
		}

		enderator = new NewlineEnumeration("simple text");
		System.out.println("Simple text enum has " + enderator.getLineCount() + " lines");
		while (enderator.hasMoreElements()) {
			System.out.println("Line text was: <" + enderator.nextLine() + "> newline ? " + enderator.currentLineHasNewline());
		}
	}

	public Object nextElement() {
		return nextLine();
	}

	public String nextLine() {
		char ch;

		// Check hasMoreLines first; once m_end has reached the length, this start index lies past
		// the end of the string.
		m_start = ++m_end;
		while (m_end < m_length) {
			ch = m_str.charAt(m_end);
			if ((ch == '\r') || (ch == '\n')) {
				break;
			}
			m_end++;
		}

		String retStr = m_str.substring(m_start, m_end);

		// If current pointer is at the end of the string, currentLineHasNewline
		// should return false.
		// If we are pointing at a \r followed by a \n, step onto the \n so the
		// pair counts as a single line break.
		if ((m_end + 1 < m_length) && (m_str.charAt(m_end) == '\r') && (m_str.charAt(m_end + 1) == '\n')) {
			m_end++;
		}

		return retStr;
	}
}
