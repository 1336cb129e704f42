package com.syrorio.des.cmd;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.StringMisc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * This abstract class is extended for the purpose
 * of processing a command and returning the result.
 * The processCommand method of this class is called by the command line,
 * the GUI, or any other code
 * which needs to process a command.
 */
public abstract class AgoCommandProcessorBase {
	/**
	 * The top-level meta data object must have this type, or the whole file is rejected before any
	 * child is read.
	 */
	protected static final String METATYPE_CMD_UTILS = "CommandUtilities"; //$NON-NLS-1$
	protected static final String METATYPE_CMDLINE = "SilverCmd"; //$NON-NLS-1$
	protected static final String METATYPE_HIDDEN = "Hidden"; //$NON-NLS-1$
	/**
	 * This is "SilverCmd" + "Hidden". The parser compares child types against this exact string.
	 */
	protected static final String METATYPE_CMDLINE_HIDDEN = METATYPE_CMDLINE + METATYPE_HIDDEN;
	protected static final String METATYPE_CMDGUI = "SilverGui"; //$NON-NLS-1$
	protected static final String META_NAME = "Name"; //$NON-NLS-1$
	protected static final String META_CLASS = "Class"; //$NON-NLS-1$
	protected static final String META_DESC = "Description"; //$NON-NLS-1$
	protected static final String EXECUTE = "Execute"; //$NON-NLS-1$

	/**
	 * Both fields are static, so every subclass and instance shares one commands map and one list.
	 * getCommandsList fills m_commandsMap lazily.
	 */
	protected static HashMap m_commandsMap;
	protected static Vector  m_commandsList;

	protected boolean        m_bDispatching;
	/** 
	 * Parses tools.desc meta data to determine the commands that can be run
	 * by the OS command line or GUI.  The tools.desc is a meta data file which
	 * specifies commands with Name and Class.  
	 * @param commandsMeta Meta data retrieved from tools.desc
	 * @return A HashMap of commands, keyed by lowercase command name.
	 * @exception Exception Any exceptions that occur while executing this method.
	 */
	protected HashMap commandsFromMeta(MetaData commandsMeta) throws Exception {
		// Hidden commands are included, so command lookup can find entries that the usage output
		// leaves out.
		return commandsFromMeta(commandsMeta, true);
	}

	/** 
	 * Parses tools.desc meta data to determine the commands that can be run
	 * by the OS command line or GUI.  The tools.desc is a meta data file which
	 * specifies commands with Name and Class.  
	 * @param commandsMeta Meta data retrieved from tools.desc
	 * @param includeall Include all commands, including hidden ones or not.
	 * @return A HashMap of commands, keyed by lowercase command name.
	 * @exception Exception Any exceptions that occur while executing this method.
	 */
	protected HashMap commandsFromMeta(MetaData commandsMeta, boolean includeall) throws Exception {
		// Get the meta data of the toplevel metadata object
		String type = commandsMeta.getType();

		// The top level metadata object had better be of the type command utilities.
		// if not, then we have a tools.desc corruption or porting problem
		if (!METATYPE_CMD_UTILS.equals(type)) {
			throw new AgoUnrecoverableSystemException(PvrCmdResources.getString(PvrCmdResources.CMD_INCORRECT_FORMAT));
		}

		// Now that we are in the top level, iterate thru each child of this metadata object.
		// The children should be of one of three available types
		HashMap commandsList = new HashMap();
		// The shared list is rebuilt from scratch on each parse. printUsage reads it right after
		// calling this, so it reflects the last parse.
		m_commandsList = new Vector();
		
		MetaData child = null;
		for (child = commandsMeta.getFirstChild(); child != null; child = child.getNextMetaData()) {
			type = child.getType();

			// A child matches when its type is this client's type, with or without the "Hidden"
			// suffix.
			if (type.equals(getCommandType()) || type.equals(getCommandType() + METATYPE_HIDDEN)) {
				// SilverCmd, CmdLine, etc
				// 1.  Skip hidden command line commands unless all commands are requested.
				// 2.  Grab the class.
				// 3.  Instantiate a command descriptor and add it to the hashmap
				if (!includeall && METATYPE_CMDLINE_HIDDEN.equals(type)) {
					continue;
				}

				// Grab the class of the command processor factory.
				String path = (String)child.getProperty(META_CLASS);
				// An entry of this client's type with no Class property aborts the whole parse,
				// not just that entry.
				if (StringMisc.isEmpty(path)) {
					throw new AgoUnrecoverableSystemException(PvrCmdResources.getString(PvrCmdResources.CMD_INCORRECT_FORMAT));
				}

				// Load the command processor, and get the descriptor
				Class cls = Class.forName(path);
				AgiCommandProcessorFactory f = (AgiCommandProcessorFactory)cls.newInstance();
				PvCommandDescriptor cmdDesc = new PvCommandDescriptor(f);

				// Add to the list of commands.
				commandsList.put(cmdDesc.getName().toLowerCase(), cmdDesc);	// Build commands map lowercase, lookups are case-insensitive
				m_commandsList.addElement(cmdDesc);
			} else if (METATYPE_CMDLINE.equals(type) || METATYPE_CMDGUI.equals(type) || METATYPE_CMDLINE_HIDDEN.equals(type)) {
				// Commands meant for another client type are skipped
			} else {
				// If we are at this stage, then either we have a tools.desc corruption, or someone is using this executable
				// and the tools.desc file, both built for a different task.
				throw new AgoUnrecoverableSystemException(PvrCmdResources.getString(PvrCmdResources.CMD_INCORRECT_FORMAT));
			}
		}

		return commandsList;
	}

	/**
	 * Converts an input string into the requested format
	 * @param value String to be converted.
	 * @param datatype Requested datatype of parameter
	 * @return A converted parameter of data type.
	 */
	protected Object convert(String value, int datatype) throws Exception {
		// The datatype codes are: 0 null, 1 the string as is, 2 Integer, 3 Properties file, 4 meta
		// data file, 5 File, 6 URL, 7 string forced to an http address. Any other code throws.
		switch (datatype) {
		case 0 :
			return null;

		case 1 :
			return value;

		case 2 :
			// A non-numeric value such as "12a" throws NumberFormatException.
			return new Integer(value);

		case 3 :
			return this.loadProperties(value); 

		case 4 :
			return MetaDataParser.fromFile(value);

		case 5 :
			return new File(value);

		case 6 :
			return new URL(value);

		case 7 :
			if (value.startsWith("http://") || value.startsWith("https://")) {  //$NON-NLS-1$ //$NON-NLS-2$
				return value;
			} else {
				return "http://" + value;  //$NON-NLS-1$
			}

		default:
			throw new Exception(PvrCmdResources.getIC()
					.buildMessage(PvrCmdResources.CMD_UNKNOWN_TYPE, String.valueOf(datatype), null));
		}
	}

	/** 
	 * Create the CommandProcessor object from the registered command factories.
	 * @param cmdlineArgs[0] The command name
	 * @return an AgiProcessor object, or null if the command is unknown
	 * @exception Exception Any exceptions that occur while executing this method.
	 */
	protected AgiProcessor createProcessor(String[] cmdlineArgs) throws Exception {
		String name = getProcessorName(cmdlineArgs);
		if (name == null) {
			return null;
		}

		// Get the command descriptor list, initializing it if needed.
		PvCommandDescriptor cmdDesc = (PvCommandDescriptor)getCommandsList().get(name.toLowerCase());

		// Handle errors
		if (cmdDesc == null) {
			return null;
		}

		// Each call yields a new processor from the factory.
		return cmdDesc.getProcessor();
	}

	protected abstract String getCommandType();

	private HashMap getCommandsList() throws Exception {
		// If we have not initialized our commands map, do so now
		if (m_commandsMap == null) {
			// Parse the tools.desc file for commands
			String cmdDescFile = AGC.getToolsDescPath();
			// A null result becomes an exception naming the file. The cache stays null, so the
			// next call parses again.
			MetaData commandsMeta = MetaDataParser.fromFileNE(cmdDescFile);
			if (commandsMeta == null) {
				throw new Exception(PvrCmdResources.getIC().buildMessage(PvrCmdResources.CMD_FIND_COMMANDLIST, cmdDescFile, null));
			}

			// Build a hashmap of commands based on them
			m_commandsMap = commandsFromMeta(commandsMeta);
		}

		return m_commandsMap;
	}   

	/**
	 * Unlike getCommandsList, this rereads the file on every call and returns the map without
	 * hidden commands, leaving the shared m_commandsMap untouched.
	 */
	private HashMap getCommandsListForUsage() throws Exception {
		// Parse the tools.desc file for commands, leaving out hidden ones
		String cmdDescFile = AGC.getToolsDescPath();
		MetaData commandsMeta = MetaDataParser.fromFileNE(cmdDescFile);
		if (commandsMeta == null) {
			throw new Exception(PvrCmdResources.getIC().buildMessage(PvrCmdResources.CMD_FIND_COMMANDLIST, cmdDescFile, null));
		}

		return commandsFromMeta(commandsMeta, false);
	}   

	/**
	 * Return the nth non-switch argument as a string.
	 * @param cmdlineArgs Array of strings passed into application.
	 * @param n Index into cmdlineArgs array of nth non-switch argument.
	 * @return The nth non-switch argument or null.
	 */
	protected String getNonSwitchArg(String[] cmdlineArgs, int n) {
		// n is 1-based, and any argument starting with '-' or '+' counts as a switch. For example,
		// {"-f", "a.xml", "deploy"} with n=1 returns "a.xml", because switch values are not
		// skipped. n=0 or n past the count returns null.
		String arg = null, cmd;
		char ch;

		for (int i = 0, j = 0; i < cmdlineArgs.length; ++i) {
			cmd = cmdlineArgs[i];
			ch = (cmd.length() == 0) ? 0 : cmd.charAt(0);

			if (ch != '-' && ch != '+') {
				++j;
				arg = cmdlineArgs[i];
				if (j == n) {
					return arg;
				}
			}
		}

		return null;
	}   

	/**
	 * Return the processor name, which is expected to be the first non-switch argument.
	 * @param cmdlineArgs Array of strings passed into application.
	 * @return The command name or null.
	 */
	protected String getProcessorName(String[] cmdlineArgs) {
		// Grab the FIRST non-switch argument, and assume that that is the name
		// of the command.
		String processorName = getNonSwitchArg(cmdlineArgs, 1);
		if (processorName != null) {
			return processorName;
		}
		return null;
	}   

	/** 
	 * Finds a switch of the specified name in the array of command line arguments.
	 * If switch found, then returns the next string as the value associated with the switch.
	 * If not found, then returns null.  This method is case sensitive.
	 * @param cmdlineArgs Array of strings passed into application.
	 * @param sw Switch to look for in array of command line arguments
	 * @return The next string after a switch.
	 */
	protected static String getSwitchString(String[] cmdlineArgs, String sw) {
		// For each command line argument, find the switch string.
		for (int i = 0; i < cmdlineArgs.length - 1; ++i) {
			// The loop stops one short of the end, so a switch given as the last argument has no
			// value and yields null, the same as an absent switch. For example, {"-p", "x"} with
			// "-p" returns "x".
			if (sw.equals(cmdlineArgs[i])) {
				// Return the next string, which by convention is the value of the switch
				return cmdlineArgs[i + 1]; 
			}
		}

		return null;
	}   

	/** 
	 * Determines whether a switch was specified on the command line.
	 * This method is case sensitive.
	 * @param cmdlineArgs Array of strings passed into application.
	 * @param sw Switch to look for in array of command line arguments
	 * @return true if found, false otherwise.
	 */
	protected static boolean hasSwitch(String[] cmdlineArgs, String sw) {
		for (int i = 0; i < cmdlineArgs.length; ++i) {
			if (sw.equals(cmdlineArgs[i])) {
				return true;
			}
		}

		return false;
	}   

	/** 
	 * Determines whether a switch was specified on the command line.
	 * This method is NOT case sensitive.
	 * @param cmdlineArgs Array of strings passed into application.
	 * @param sw Switch to look for in array of command line arguments
	 * @return true if found, false otherwise.
	 */
	protected static boolean hasSwitchIgnoreCase(String[] cmdlineArgs, String sw) {
		for (int i = 0; i < cmdlineArgs.length; ++i) {
			if (sw.equalsIgnoreCase(cmdlineArgs[i])) {
				return true;
			}
		}

		return false;
	}   

	/**
	 * Loads a properties file.
	 */
	private Properties loadProperties(String filename) throws Exception {
		// The stream is closed in finally even when load fails. If the file cannot be opened, in
		// stays null and nothing is closed.
		InputStream in = null;

		try {
			File f;

			f = new File(filename);
			in = new FileInputStream(f);

			Properties props = new Properties();
			props.load(in);

			return props;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/** 
	 * Prints usage information for this program.
	 */
	protected abstract void printExecutableUsage();

	/** 
	 * Prints usage information for this program.
	 */
	protected void printUsage() throws Exception {
		String nm;
		int l;
		PvCommandDescriptor[] arr;

		printExecutableUsage();
		
		// Grab the list of commands for this type of command line/GUI client, and display their
		// name and an abbreviated description.
		getCommandsListForUsage();
		
		if (!m_commandsList.isEmpty()) {
			arr = new PvCommandDescriptor[m_commandsList.size()];
			m_commandsList.copyInto(arr);
			// Sorting is by command name through PvCommandDescriptor.compare.
			AgSort.sort(arr, false);

			for (int i = 0; i<arr.length; ++i) {
				nm = arr[i].getName();
				l = nm.length();
				System.out.print("  " + nm); //$NON-NLS-1$
				// Names are padded to a 20-column field. A 7-character name gets 13 spaces; a name
				// of 20 or more characters gets none, so its description follows directly.
				for (int j = l; j < 20; ++j) {
					System.out.print(" "); //$NON-NLS-1$
				}
				System.out.println(arr[i].getDesc());
			}
			System.out.println();
		}
	}

	/** 
	 * Execute the command with the AgiArgument array and command line switch parameters.
	 * @return The status code of command in AgiProcessor, 0 if no warning or error.
	 * @exception Exception Any exception that occurs while executing this method.
	 */
	protected int processCommand(AgiProcessor p, String[] cmdlineArgs) throws Exception {
		// In this class the processor is not run and 0 is returned. Dispatch happens only where
		// this is overridden.
		return 0;
	}

	/**
	 * This method processes a String as a command line command where the 
	 * 1st element is the command, remaining items switchs and their arguments.
	 * @param line String to be parsed as a command line.
	 * @return The status code of command in AgiProcessor, 0 if no warning or error.
	 * @exception Exception Any exception that occurs while executing this method.
	 */
	public int processCommand(String line) throws Exception {
		// This is set before the comment check, so it is true even when the line is skipped.
		m_bDispatching = true;
		line = line.trim();

		// Ignore comments and empty lines
		if (StringMisc.isEmpty(line) || line.startsWith("#") || line.startsWith("/")) {	//$NON-NLS-1$ //$NON-NLS-2$
			// After trimming, any line starting with '#' or '/' is a comment and returns 0 without
			// dispatching.
			return 0;
		}

		// Convert the line into arguments
		String[] cmdlineArgs = AgoCmdLine.parseCommandLine(line);
		return processCommand(cmdlineArgs);
	}

	/**
	 * This method provides a generic framework for the processing of a 
	 * command line command.  It processes the command:
	 * 1) looks up the command processor by command name, 
	 * 2) initializes it with a message display,
	 * 3) dispatches the command.
	 * @param cmdlineArgs Array of arguments - first argument is the command, remaining items
	 * switches and their arguments.
	 * @return The status code of command in AgiProcessor, 0 if no warning or error.
	 * @exception Exception Any exception that occurs while executing this method.
	 */
	public int processCommand(String[] cmdlineArgs) throws Exception {
		return processCommand(cmdlineArgs, null);
	}
	
	/**
	 * This method provides a generic framework for the processing of a 
	 * command line command.  It processes the command:
	 * 1) looks up the command processor by command name, 
	 * 2) initializes it with a message display,
	 * 3) dispatches the command.
	 * @param cmdlineArgs Array of arguments - first argument is the command, remaining items
	 * switches and their arguments.
	 * @param disp Interface to display messages during command execution, null for command line.
	 * @return The status code of command in AgiProcessor, 0 if no warning or error.
	 * @exception Exception Any exception that occurs while executing this method.
	 */
	public int processCommand(String[] cmdlineArgs, AgiMessageDisplay disp) throws Exception {
		int status = 0;

		// Ignore this if there is no command entry.
		if (cmdlineArgs.length > 0) {
			// An empty array returns 0 with no lookup and leaves m_bDispatching unchanged.
			m_bDispatching = true;

			AgiProcessor p = null;

			// Choose the command processor; an unknown command is an error.
			p = createProcessor(cmdlineArgs);
			if (p == null) {
				// An unknown command is an error here; createProcessor itself only returns null.
				throw new AgoException(PvrCmdResources.getIC().buildMessage(PvrCmdResources.CMD_UNKNOWN, cmdlineArgs[0], null));
			}

			// Use the command line display if no display was given
			if (disp == null)
				disp = new PvCommandLineDisplay();

			// The cmdline flag is always true here, whichever display is used.
			p.init(true, disp);

			status = processCommand(p, cmdlineArgs);
		}

		return status;		
	}
}
