package com.syrorio.des.impl.codegen;

/**
 * One error that a Java compiler reported: the file (without ".java"), the line number and
 * message, and m_line, the line's text (the source line, or the number as text).
 * A line number of 0 or less means the compiler gave none; -99999 marks a line the source lacks.
 */
public class AgoCompilerError {
	public String m_faultyJavaFileName;
	public int m_lineNumber;
	public String m_line;
	public String m_errorMessage;

	public String toString() {
		return m_faultyJavaFileName + ":" + m_lineNumber + ": " + m_errorMessage;
	}
}
