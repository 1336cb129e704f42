package com.syrorio.des.impl.jp;

/**
 * A syntax error found by the parser, with the source line it was found on.
 */
public class JavaParserException extends Exception {
	private final int m_lineNum;

	public JavaParserException(String message, int lineNum) {
		super(message);
		m_lineNum = lineNum;
	}

	public int getLineNum() {
		return m_lineNum;
	}
}
