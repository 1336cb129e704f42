package com.syrorio.des.impl.codegen;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Builds the error for a compiler message from the compiled source: the message, the line
 * number and the text of that line.
 */
class AgoErrorAnalyzer {
	private final BufferedReader m_source;
	private final String m_errorMessage;

	AgoErrorAnalyzer(DataInputStream source, String errorMessage) {
		m_source = new BufferedReader(new InputStreamReader(source));
		m_errorMessage = errorMessage;
	}

	/**
	 * The error at the line of the source; a line past the end gets the number -99999.
	 */
	AgoCompilerError getError(int lineNumber, Object scriptSourceMap) throws IOException {
		AgoCompilerError err = new AgoCompilerError();
		err.m_errorMessage = m_errorMessage;
		err.m_lineNumber = -99999;
		String text = null;
		for (int i = 1; i <= lineNumber && (text = m_source.readLine()) != null; i++) {
			if (i == lineNumber) {
				err.m_lineNumber = lineNumber;
				err.m_line = text;
			}
		}
		return err;
	}
}
