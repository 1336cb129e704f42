package com.syrorio.tools.misc;

import com.syrorio.rt.util.AgoCmdLine;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Command-line help for the small tools: parses the switches, prints the usage on -? or a wrong
 * argument count, and writes a log file beside the console.
 */
public class ArgsHelper {
	private final AgoCmdLine m_cmdLine;
	private PrintWriter m_log;

	private ArgsHelper(AgoCmdLine cmdLine) {
		m_cmdLine = cmdLine;
	}

	/**
	 * The helper for the arguments, or null when the usage was printed instead (-? given, or fewer
	 * than minArgs or more than maxArgs arguments). The arguments' wildcards are expanded.
	 */
	public static ArgsHelper getArgsHelper(String[] args, String flagSwitches, String paramSwitches, String usage,
			int minArgs, int maxArgs) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-?")) {
				System.out.println(usage);
				return null;
			}
		}
		AgoCmdLine cmdLine = AgoCmdLine.getCmdLine(args, flagSwitches, paramSwitches);
		int count = cmdLine.getArgCount();
		if (count < minArgs || count > maxArgs) {
			System.out.println(usage);
			return null;
		}
		try {
			cmdLine.expandArgs();
		} catch (IOException x) {
			System.out.println(x.getMessage());
			return null;
		}
		return new ArgsHelper(cmdLine);
	}

	public AgoCmdLine getCmdLine() {
		return m_cmdLine;
	}

	/** The value of a switch that names a file, or the default when the switch is absent. */
	public String getSwitchFileName(char c, String defaultName) {
		String name = m_cmdLine.getSwitchString(c);
		return name == null ? defaultName : name;
	}

	/**
	 * Whether the file can be used: an input file (mustExist) must exist, an output file's folder
	 * must exist. A wrong file is reported.
	 */
	public boolean checkFileArg(String fileName, boolean mustExist) {
		File file = new File(fileName).getAbsoluteFile();
		boolean ok = mustExist ? file.exists() : file.getParentFile() == null || file.getParentFile().isDirectory();
		if (!ok)
			System.out.println("Cannot use file: " + fileName);
		return ok;
	}

	public boolean setLogFile(String fileName) {
		try {
			m_log = new PrintWriter(new FileWriter(fileName), true);
			return true;
		} catch (IOException x) {
			System.out.println("Cannot write log file " + fileName + ": " + x.getMessage());
			return false;
		}
	}

	/** Writes the message to the log file, and to the console too when toConsole is set. */
	public void log(String message, boolean toConsole) {
		if (m_log != null)
			m_log.println(message);
		if (toConsole || m_log == null)
			System.out.println(message);
	}

	/** Writes the message to the log file and the console. */
	public void log(String message) {
		log(message, true);
	}

	public void closeLogFile() {
		if (m_log != null)
			m_log.close();
		m_log = null;
	}
}
