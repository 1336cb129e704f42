/*
 * Accumulates generated source text line by line, prefixing each line with one tab per indent
 * level; indent and outdent emit braces and change the level around them.
 */
package com.syrorio.des.impl.codegen;

public class CodeBuilder {

	private StringBuffer m_code = new StringBuffer();

	private int m_indent;

	public CodeBuilder() {
	}

	public void addLine(String line) {
		for (int i = 0; i < m_indent; i++)
			m_code.append('\t');
		m_code.append(line);
		m_code.append('\n');
	}

	public int getIndentLevel() {
		return m_indent;
	}

	public void indent() {
		addLine("{");
		m_indent++;
	}

	public void outdent() {
		// Decrementing first puts the closing brace at the same depth as its matching opening
		// brace.
		m_indent--;
		addLine("}");
	}

	public void setIndentLevel(int level) {
		m_indent = level;
	}

	public String toString() {
		return m_code.toString();
	}

}
