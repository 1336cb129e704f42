package com.syrorio.des.impl.codegen;

import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.Preferences;
import com.syrorio.rt.util.StringMisc;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Extract error messages from a compiler output stream.
 */
public class CompilerOutputParser
{
	private File m_javaFile;
	private String m_faultyJavaFileName;
	private String m_compilerType;
	/**
	 * Resource to read.  We wrap in <code>BufferedReader</code> to provide the
	 * convenience of <code>readLine()</code>
	 */
	private BufferedReader m_stream;
	/**
	 * The message for the current error.  <code>null</code> means no error
	 * currently exists.
	 */
	private String m_errorMessage;
	/**
	 * The line number associated with the error.  -1 means none.
	 */
	private int m_lineNumber;
	private String m_output;
	private int m_outputLines;
	private AgoRsrcMgr m_IC;


	public CompilerOutputParser( String compilerType, DataInputStream stream, File javaFile, AgoRsrcMgr IC)
	{
		this(compilerType, stream, javaFile);
		m_IC = IC;
	}
	public CompilerOutputParser( String compilerType, Reader reader, File javaFile, AgoRsrcMgr IC)
	{
		this(compilerType, reader, javaFile);
		m_IC = IC;
	}
	/**
	 *
	 * @param stream InputStream that both the parser and the caller will use
	 * @param javaFile The compiler file, may be null
	 */
	public CompilerOutputParser( String compilerType, DataInputStream stream, File javaFile)
	{
		this(compilerType, new InputStreamReader(stream), javaFile);
	}
	public CompilerOutputParser( String compilerType, Reader reader, File javaFile)
	{
		m_compilerType = compilerType;
		m_stream = new BufferedReader(reader);
		m_errorMessage = null;
		m_lineNumber = -1;
		m_javaFile = javaFile;
		m_faultyJavaFileName = null;
		m_output = "";
		m_outputLines = 0;
	}

	/**
	 *  Parse the next error, reading from the javaFile
	 */
	public AgoCompilerError findNextError(Object scriptSourceMap) throws IOException, AgoException
	{
		for (String line = null;(line = m_stream.readLine()) != null;)
		{
			if (!line.equals(""))
			{
				// Only the first four non-empty lines are kept, as the fallback message when no
				// line is recognized; the counter keeps rising past four, so later lines are
				// dropped.
				if (m_outputLines++ < 4)
					m_output = m_output + line + '\n';

				// Recognize this line?
				System.out.println(line);
				if (parseLine(line))
				{
					AgoCompilerError compError = getCompilerError(scriptSourceMap);
	     			// When the error comes back with line number -99999, the raw line is used as
	     			// its message.
	     			if (compError.m_lineNumber == -99999)
						compError.m_errorMessage = line;
					return compError;
				}
			}
		}

		// The stream ended with no recognized line, so the kept lines become one error with no
		// line number; null only when nothing non-empty was read.
		if (StringMisc.isEmpty(m_output))
			return null;

		AgoCompilerError err = new AgoCompilerError();
		err.m_errorMessage = m_output;
		return err;
	}

	public AgoCompilerError findNextError(boolean isFastErrO) throws IOException, AgoException
	{
		if (isFastErrO)
			return findNextError();

		String line = null;
		while ((line = m_stream.readLine()) != null)
		{
			if (!line.equals(""))
			{
				// This mode parses nothing and collects every non-empty line as a single message.
				m_output = m_output + line + '\n';
			}
		}

		if (StringMisc.isEmpty(m_output))
			return null;

		AgoCompilerError err = new AgoCompilerError();
		err.m_errorMessage = m_output;
		m_output = null;
		return err;
	}

	/**
	 *  Parse the next error
	 */

	public AgoCompilerError findNextError() throws IOException, AgoException
	{
		for (String line = null;(line = m_stream.readLine()) != null;)
		{
			if (!line.equals(""))
			{
				if (m_outputLines++ < 4)
					m_output = m_output + line + '\n';

				// Recognize this line?
				if (parseLine(line))
				{
					AgoCompilerError err = new AgoCompilerError();
					err.m_faultyJavaFileName = m_faultyJavaFileName;
					err.m_line = Integer.toString(m_lineNumber);
					err.m_errorMessage = m_errorMessage;
					return err;
				}
			}
		}
		// Unlike the other overloads, this one never turns the kept lines into an error at the
		// end.
		return null;
	}

	/**
	 * Build the compiler error for the current line number and message,
	 * using the Java source file to locate it.
	 */
	private AgoCompilerError getCompilerError(Object scriptSourceMap) throws IOException, AgoException
	{
		// For this compiler type the number is shifted down by three and the Java file is never
		// opened.
		if (m_compilerType.equals( "Visigenic"))
		{
	 		AgoCompilerError err = null;
			m_lineNumber -= 3;
			err = new AgoCompilerError();
			err.m_errorMessage = m_errorMessage;
			err.m_lineNumber = m_lineNumber;
			return err;
		}

		DataInputStream sourceFileStream = null;
		try
		{
			// The Java file is reopened for each error and closed in the finally block below.
			sourceFileStream = new DataInputStream(
								   new BufferedInputStream(new FileInputStream(m_javaFile)));

			// create an error analyzer.
			AgoErrorAnalyzer errAnalyzer = new AgoErrorAnalyzer(sourceFileStream, m_errorMessage);
			return errAnalyzer.getError(m_lineNumber, scriptSourceMap);
		}

		finally
		{
			if (sourceFileStream != null)
			{
				try
				{
					sourceFileStream.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}


	/**
	 * Parse the line.  If it turns out that it contains an error message,
	 * set <code>m_errorMessage</code> and <code>m_lineNumber</code>.
	 * @return true if the line contains an error message, false otherwise
	 */


	private boolean parseLine(String line) throws AgoException
	{
		// For Visigenic, first try the ".idl:" line number prefix.
		if ( m_compilerType.equals( "Visigenic"))
				if ( parseLine( line, ".idl:", ": ", null))
					return true;

		// Otherwise use the prefixes configured for this compiler
	 	MetaData MD = Preferences.getPreferences("COMPILER");
	 	// The preferences and the options file are read again for every line; any failure becomes
	 	// a RuntimeException carrying only the message.
	 	MetaData BD = null;
	 	try {
			String compilerOptionsName = MD.getStringValue("CompilerOptions");
			BD = MetaDataParser.fromFile(compilerOptionsName);
			MD = BD.getFirstChild();
			BD = null;
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage());
		}
		// Walk the sibling entries until one is named after this compiler type; with no match the
		// line is not recognized.
		while (!(MD.getStringValue("Name")).equals(m_compilerType))
	 	{
			MD = MD.getNextMetaData();
	    		if (MD == null)
			break;

	 	}
	 	if(MD != null)
			 MD = MD.getFirstChild();
	 	 if(MD  != null)
	 	{
			return parseLine(line, MD.getStringValue("LineNumPrefix"),  MD.getStringValue("LineNumSuffix"),  MD.getStringValue("MessagePrefix"));
	 	}

		return false;
	}

	private boolean parseLine(String line, String linePrefix, String lineSuffix,  String errorPrefix) throws AgoException
	{
		// For example, "Page:12: ';' expected" with prefix ":", suffix ":" and no message prefix
		// gives file "Page", line 12 and message "';' expected".
		int lineNumOffset = line.indexOf(linePrefix);
		if (lineNumOffset < 0)
			return false;

		// The file name runs from the previous new line char up to the line number prefix.
		int nextOffset= prevIndexOf(line, '\n', lineNumOffset);
		m_faultyJavaFileName = line.substring(nextOffset + 1, lineNumOffset);

		if(null != m_javaFile)
		{
			// A file name mismatch throws only when a resource manager was given.
			if (!(m_javaFile.toString()).equals(m_faultyJavaFileName + ".java"))
			{
				if (null != m_IC)
					throw new AgoException(m_IC.getString(7) + line );
	 		}

		}
		lineNumOffset += linePrefix.length();

		// Next come optional spaces, then the line number digits (commas allowed).
		int digit = lineNumOffset;
		while (digit < line.length() && line.charAt(digit) == ' ')
			digit++;

	 	nextOffset = digit;
		while (nextOffset < line.length() && "0123456789,".indexOf(line.charAt(nextOffset)) >= 0)
			nextOffset++;

		if (digit == nextOffset)
			return false;

		if (!line.substring(nextOffset).startsWith(lineSuffix))
			return false;
		int lineEnd = digit;
		// Commas count while looking for the suffix, but the number stops at the first comma, so
		// "1,234" yields 1.
		while (lineEnd < line.length() && "0123456789".indexOf(line.charAt(lineEnd)) >= 0)
			lineEnd++;

		m_lineNumber = Integer.parseInt(line.substring(digit, lineEnd));

		nextOffset += lineSuffix.length();
	 	if (errorPrefix != null)
		{
			// A missing message prefix returns false, though the file name and line number are
			// already set.
			lineNumOffset = line.indexOf(errorPrefix, nextOffset);
			if (lineNumOffset < 0)
				return false;
			nextOffset = lineNumOffset + errorPrefix.length();
		}
	 	   	m_errorMessage = line.substring(nextOffset).trim();
	 	return true;
	}


	/**
	 * Scans backward from start itself; -1 makes the caller's substring begin at 0.
	 */
	private int prevIndexOf(String searchin, char find, int start)
	{
		for (int i = start; i >= 0; i--) {
		if (searchin.charAt(i) == find)
			return i;
	  	}
	  	return -1;
	}

}
