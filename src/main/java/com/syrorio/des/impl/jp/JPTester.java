/*
 * Command-line tool that parses Java source files, or every file under given directories, and logs
 * parse errors and timings. main reads the switches, opens the log, loads the parser class and
 * fetches the shared parser, then run sends directories through DirectoryWalker, which calls back
 * detectedDirectory and detectedFile, and sends plain files straight to doParse. All state is
 * static: main must set m_helper and parser before run or doParse is used, editBuf is reused for
 * every file, and parse time accumulates across files.
 */
package com.syrorio.des.impl.jp;

import com.syrorio.rt.util.AgFormat;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.shr.util.DirectoryWalker;
import com.syrorio.shr.util.DirectoryWalkerListener;
import com.syrorio.tools.misc.ArgsHelper;

import java.io.File;
import java.io.FileReader;

public class JPTester implements DirectoryWalkerListener
{
	/**
	 * Set once in main; every log call goes through it, so it must be non-null before any parsing.
	 */
	private static ArgsHelper				m_helper			= null;
	private static String					m_logFile			= null;
	private static boolean					m_verbose			= false;

	/**
	 * Sums only the parse phase, in milliseconds, across all files, including files that failed.
	 */
	private static int						m_totalParseTime	= 0;
	/**
	 * One buffer reused for every file; doParse clears it before each read.
	 */
	private static AgoEditBuffer			editBuf				= new AgoEditBuffer();
	/**
	 * doParse inspects this parser's status and errors after each JavaFileInfo.parse call.
	 */
	private static JavaParser				parser				= null;

	public JPTester()
	{
	}

	/**
	 * Accepts every entry, so .java filtering happens later in doParse.
	 */
	public boolean accept(File dir, String name)
	{
		return true;
	}

	public void detectedDirectory(File dir)
	{
		try
		{
			m_helper.log("Scanning " + dir.getCanonicalPath() + "...", m_verbose);
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}
	}

	public void detectedFile(File file)
	{
		doParse(file);
	}

	private void doParse(File file)
	{
		m_helper.log("Parsing " + file + "...", m_verbose);

		try
		{
			// Files without a .java name or that no longer exist are logged and skipped without
			// parsing.
			if (!file.getName().endsWith(".java") || !file.exists())
			{
				m_helper
						.log("Skipping '"
								+ file
								+ "'.  File does not exist or is not a Java source file.", m_verbose);
				return;
			}
			long startTime = System.currentTimeMillis();
			FileReader fr = new FileReader(file);

			// Clearing first keeps the previous file's text out of this parse.
			editBuf.setLength(0);
			editBuf.insertFromReader(fr, 0);
			fr.close();
			
			long readTime = System.currentTimeMillis();
			JavaFileInfo fileInfo = JavaFileInfo.parse(editBuf);
			long parseTime = System.currentTimeMillis();

			// Only statuses below -2 are reported as errors; any other status passes silently.
			if (parser.getStatus() < -2)
			{
				m_helper.log("Error parsing " + file + "...");
				m_helper.log("Parser status: " + parser.getStatusString());

				JavaParserException[] errors = parser.getErrors();

				if (errors.length > 0)
				{
					for (int ndx = 0; ndx < errors.length; ndx++)
						m_helper.log("JavaParserException(" + errors[ndx].getLineNum() + "): "
								+ errors[ndx].getMessage());
				}
				// A null result is logged only inside the error branch.
				if (fileInfo == null)
					m_helper.log("Unable to parse input!  Parser status: "
							+ parser.getStatusString());
			}

			m_totalParseTime += (parseTime - readTime);

			if (m_verbose)
				m_helper.log("Read time: " + timeToString(readTime - startTime) + " Parse time: " + timeToString(parseTime - readTime)
						+ " Total time: " + timeToString(parseTime - startTime), m_verbose);
			
		}
		catch (JavaParserException pe)
		{
			// Thrown parse errors are logged with their line, and the status comes from the shared
			// parser.
			m_helper.log("JavaParserException(" + pe.getLineNum() + "): " + pe.getMessage());
			m_helper.log("Parser status: " + JavaParser.getParser().getStatusString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static final void main(String[] args)
	{
		String usage = "Usage: JPTester [-v] [-d] [-l logFile] dir|files...\n\n"
				+ "Parses the given source files for parser errors.  If directory arguments are\n"
				+ "given then walk the directories looking for .java files and parse them.\n"
				+ "\nSwitches:\n"
				+ "    -?            print this help message.\n"
				+ "    -v            verbose mode.  Print out names as you go as well as times\n"
				+ "                  it takes to parse.\n"
				+ "    -d            debug mode.  Prints debugging output.\n"
				+ "    -l logFile    specifies the log file where the results will be written.\n"
				+ "                  The default is parse.log in the current directory.\n";

		// A null helper ends main at once, with nothing logged and no parser loaded.
		m_helper = ArgsHelper.getArgsHelper(args, "vd", "l", usage, 1, Integer.MAX_VALUE);
		if (m_helper == null)
			return;

		AgoCmdLine cmdLine = m_helper.getCmdLine();

		// With no -l switch the log defaults to parse.log in the current directory.
		m_logFile = m_helper.getSwitchFileName('l', "parse.log");
		m_verbose = cmdLine.hasSwitch('v');

		if (!m_helper.checkFileArg(m_logFile, false))
			return;

		if (!m_helper.setLogFile(m_logFile))
			return;

		m_helper.log("Log file: " + m_logFile, m_verbose);

		try
		{
			// Loading the class here runs its static initialization first, so the init time
			// measured below covers only getParser.
			Class.forName("com.syrorio.des.impl.jp.JavaParser");
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		long startTime = System.currentTimeMillis();
		parser = JavaParser.getParser();
		// The debug flag is set after the parser is obtained.
		Parser.g_debug = cmdLine.hasSwitch('d');
		long endTime = System.currentTimeMillis();
		m_helper.log("Parser init time: " + timeToString(endTime - startTime), m_verbose);

		JPTester tester = new JPTester();

		// A failed log-file check or setup above returns before this point, so no files are parsed
		// then.
		tester.run(cmdLine.getExpandedArgs());
		m_helper.closeLogFile();
	}

	/**
	 * Arguments are handled in order; an exception escaping one argument stops the rest, but the
	 * total time is still logged in verbose mode.
	 */
	public void run(String[] files)
	{
		try
		{
			for (int ndx = 0; ndx < files.length; ndx++)
			{
				File root = new File(files[ndx]);
				if (root.isDirectory())
					DirectoryWalker.walk(root, this);
				else
					doParse(root);
			}
		}
		catch (Exception err)
		{
			err.printStackTrace();
		}

		if (m_verbose)
			m_helper.log("** Total parse time: " + timeToString(m_totalParseTime), m_verbose);
	}

	/**
	 * Converts milliseconds to seconds with three decimals, e.g. 1234 → 1.234 → "1.234".
	 */
	private static String timeToString(long millis)
	{
		double secs = (double) millis / 1000.0;
		return AgFormat.format(new Double(secs), "0.000");
	}
}
