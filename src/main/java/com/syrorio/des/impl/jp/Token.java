package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgoEditBuffer;

/**
 * One lexical token: its JPConst code, its place in the buffer and its line.
 */
class Token implements Cloneable {
	int m_tokenid;
	int m_start;
	int m_length;
	int m_line;
	AgoEditBuffer m_buf;

	Token(AgoEditBuffer buf, int tokenid, int start, int length, int line) {
		m_buf = buf;
		m_tokenid = tokenid;
		m_start = start;
		m_length = length;
		m_line = line;
	}

	/**
	 * The token's text, or the terminal name when it has no text (end of input).
	 */
	String getIdentifier() {
		if (m_length == 0)
			return JPNames.terminal[m_tokenid % 1000];
		return m_buf.substring(m_start, m_start + m_length);
	}

	Token copy() {
		try {
			return (Token) clone();
		} catch (CloneNotSupportedException x) {
			throw new InternalError(x.toString());
		}
	}

	public String toString() {
		return getIdentifier() + "(" + m_tokenid + ")@" + m_line;
	}
}
