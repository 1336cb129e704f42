package com.syrorio.rt.util;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Splits argv into flag switches, switches with values and ordinary arguments. A switch is one
 * character after '-', and its position in the switch string indexes m_flagbits or m_params.
 */
public class AgoCmdLine
{
	private long m_flagbits;
	private String m_paramswitches;
	private String m_flagswitches;
	private String[] m_params;
	private String[] m_arglist;
	private int m_scanindex;
	
	/**
	 * Parses the command line arguments argv with no valid switches
	 * and dumps the result to standard output.
	 */
	public static void main(String[] argv)
	{
		// With no valid switches, every switch is reported as unknown.
		getCmdLine(argv, null, null).dump(System.out);
	}
	
	/**
	 * Returns a command line object representing the command line arguments
	 * given in argv.  The String parameters flagSwitches and paramSwitches
	 * indicate, respectivly, a list of valid switches taking no parameters
	 * and switches taking parameters.
	 * @param	argv	the command line args to parse.
	 * @param	flagSwitches	switches without arguments.
	 * @param	paramSwitches	switches with arguments.
	 */
	public static AgoCmdLine getCmdLine(String[] argv, String flagSwitches, String paramSwitches)
	{
		return new AgoCmdLine(argv, flagSwitches, paramSwitches, -1);
	}
 
	/**
	 * Returns a command line object representing the command line arguments
	 * given in argv.  The String parameters flagSwitches and paramSwitches
	 * indicate, respectivly, a list of valid switches taking no parameters
	 * and switches taking parameters.  Also, the number of arguments
	 * to interpret is limited to argLimit
	 * @param	argv	the command line args to parse.
	 * @param	flagSwitches	switches without arguments.
	 * @param	paramSwitches	switches with arguments.
	 * @param	argLimit	max number of arguments to parse; extras are put into the array
	 * 	returned by getExtraArgs().
	 */
	public static AgoCmdLine getCmdLine(String[] argv, String flagSwitches, String paramSwitches, int argLimit)
	{
		return new AgoCmdLine(argv, flagSwitches, paramSwitches, argLimit);
	}
	/**
	 * Tests if the switch indicated by c was specified
	 * @param c	a flag switch to test.
	 * @return boolean true if the switch is specified on the command line.
	 */
	public boolean hasSwitch(char c)
	{
		// Bit p of m_flagbits matches the character at position p of m_flagswitches; with "vq", -q
		// sets bit 1.
		int p = m_flagswitches.indexOf(c);
		return p == -1 ? false : 0 != (m_flagbits & (1L << p));
	}
	/**
	 * Retreives the string value associated with a switch parameter
	 * @param c	the switch parameter to retrieve.
	 * @return the value or null if the switch was not specified.
	 */
	public String getSwitchString(char c)
	{
		// m_params runs parallel to m_paramswitches. If a switch is given twice, the later value
		// wins.
		int p = m_paramswitches.indexOf(c);
		return p == -1 ? null : m_params[p];
	}
	/**
	 * Retreives the string value of the i'th command line argument
	 * after removing the switches and switch parameters.  Arguments
	 * are numbered from zero.
	 * @param i	the index of the argument (zero is first).
	 * @return the argument or null if there was not an argument
	 * in the i'th index.
	 */
	public String getArgString(int i)
	{
		return i < getArgCount() ? m_arglist[i] : null;
	}
	/**
	 * Gets the number of command line arguments specified after
	 * removing all switches and switch values.
	 * @return the number of arguments.
	 */
	public int getArgCount()
	{
		return null == m_arglist ? 0 : m_arglist.length;
	}
	/** 
	 * List of Strings representing the non-switch non-switch parameter 
	 * command line arguments
	 * 
	 * @return array of Strings.
	 */
	public String[] getArgList()
	{
		return m_arglist;
	}

	/** 
	 * Resets the scan for subsequent getNextArgString() calls.
	 */
	public void resetScan()
	{
		m_scanindex = 0;
	}

	/**
	 * Get the next argument.
	 * @return argument string or null if no more arguments.
	 */
	public String getNextArgString()
	{
		// This cursor is independent of getArgString; resetScan starts it over.
		if ( m_arglist != null && m_scanindex < m_arglist.length )
			return m_arglist[m_scanindex++];
		else
			return null;
	}

	/**
	 * Get arguments after the limit (if a limit was specified).
	 */
	public String[] getExtraArgs()
	{
		// Without an argLimit the vector is never created, so an empty array is returned.
		if (m_extraArgs == null)
			return new String[0];
		String[] retval = new String[m_extraArgs.size()];
		m_extraArgs.copyInto(retval);
		return retval;
	}

	// Expanded arguments are any argument that had a wildcard expanded.
	// They are returned as a list of the same strings as the regular arguments.
	// Of course if there were no wildcards it is the same thing.

	/**
	  * Expands wildcards in the arguments.  Once expanded the expanded arguments
	  * can be retrieved using the getExpandedArg* methods.
	  *
	  */
	public void expandArgs() throws FileNotFoundException
	{
		// Expansion runs only once and later calls keep the first result, which lets
		// getExpandedArgs cache its array.
		if (m_haveExpandedArgs)
			return;
		for (int i=0; i< getArgCount(); i++)
			Misc.addArrayElementsToVector(m_expandedArgs, WildcardHelper.expand(getArgString(i)));
		m_haveExpandedArgs = true;
	}
	/**
	 * Retreives the string value of the i'th expanded command line argument
	 * after removing the switches and switch parameters.  Arguments
	 * are numbered from zero.  Requires expandArgs()
	 * @param i	the index of the argument (zero is first).
	 * @return the expanded argument or null if there was not an argument
	 * in the i'th index.
	 */
	public String getExpandedArgString(int i)
	{
		if (!m_haveExpandedArgs)
			return null;
		return i < getExpandedArgCount() ? (String) m_expandedArgs.elementAt(i) : null;
	}
	/**
	 * Gets the number of expanded command line arguments specified after
	 * removing all switches and switch values.  Requires expandArgs().
	 * @return the number of arguments.
	 */
	public int getExpandedArgCount()
	{
		if (!m_haveExpandedArgs)
			return 0;
		return m_expandedArgs.size();

	}
	/**
	 * Gets a list of Strings representing the expanded non-switch non-switch parameter
	 * command line arguments.  Requires expandArgs()
	 * @return an Enumeration the expanded arguments.
	 */
	public Enumeration getExpandedArgList()
	{
		if (!m_haveExpandedArgs)
			return null;
		return m_expandedArgs.elements();
	}

	/** 
	 * Array of Strings representing the expanded non-switch non-switch parameter 
         * command line arguments
	 * 
	 * @return array of Strings.
	 */
	public String[] getExpandedArgs()
	{
		if (!m_haveExpandedArgs)
		    return new String[0];
		if (m_expandedArgsArray == null)
		{
			m_expandedArgsArray = new String[m_expandedArgs.size()];
			m_expandedArgs.copyInto(m_expandedArgsArray);
		}
		return m_expandedArgsArray;
	}
        
        private Vector m_expandedArgs = new Vector(); 
        private String[] m_expandedArgsArray;
        private boolean m_argsExpanded = false;
        private boolean m_haveExpandedArgs;
        private Vector m_extraArgs;
	private static final String EMPTY_STRING = "";
	
	private AgoCmdLine(String[] argv, String flagSwitches, String paramSwitches, int argLimit)
	{
		// Extra args are collected only when a limit is given; -1 means no limit.
		if (argLimit >= 0)
			m_extraArgs = new Vector();
	
		//True for each ordinary (non-switch) argument.
		boolean[] ifArg = new boolean[null != argv ? argv.length : 1];
		
		//The number of non-switch arguments in the command line.
		int argc = 0;
		
		m_flagswitches = null == flagSwitches ? EMPTY_STRING : flagSwitches;
		m_paramswitches = null == paramSwitches ? EMPTY_STRING : paramSwitches;
		
		if (null != m_paramswitches)
			m_params = new String[m_paramswitches.length()];
		
		if (null == argv)
			return;
		
		for (int index = 0; index < argv.length; index++)
		{
			// Arguments starting with -SS_ or -ss_ are dropped first, so they never count toward
			// argLimit or reach the extra args.
			String thisarg = argv[index];

			//Skip arguments starting with -SS_
			if ((thisarg.startsWith("-SS_")) || (thisarg.startsWith("-ss_")))
				continue;
			int arglen = thisarg.length();
			
			// Once argLimit ordinary arguments have been seen, everything after, switches
			// included, goes unparsed into the extra args.
			if (argLimit >= 0 && argc >= argLimit)
			{
				m_extraArgs.addElement(thisarg);
			}
			else if (arglen == 1 || !thisarg.startsWith("-"))//Is this an ordinary arg?
			{
				//This is an ordinary argument, so just add it to the list of args.
				
				ifArg[index] = true;
				// This branch also takes a lone "-".
				argc++;
			}
			else
			{ //Is something starting with the switch character.
				// Only the first character after '-' selects the switch; for a flag the rest is
				// ignored, so -vx sets only v.
				char switchChar = thisarg.charAt(1);
				
				int which;
				
				if (-1 != (which = m_paramswitches.indexOf(switchChar)))
				{ //Is this a valid parameter taking switch command line argument?
					// An attached value: -ofile gives o the value "file".
					if (arglen > 2)
					{ //Does this argv entry contain the value of this switch?
						m_params[which] = thisarg.substring(2);
						continue;//This arg has been handled.
					}
					else if (index + 1 < argv.length)
					{ //No, but is the next array entry the value of this switch.
						// Otherwise the next entry becomes the value unless it starts with '-'. In
						// that case the switch falls through and is treated as a flag or reported
						// as unknown.
						String nextarg = argv[index+1];
					
						if (!nextarg.startsWith("-"))
						{ //Yes
							m_params[which] = nextarg;
							index++;
							continue;//This arg has been handled.
						}//else next arg immediately starts with a switch character.
					}//else no more entries in the array.
				}
				
				if (-1 != (which = m_flagswitches.indexOf(switchChar)))
				{ //Is this a valid flag switch command line argument?
					m_flagbits |= (1L << which);
				}
				else
				{ //Oh well, no such animal.
					System.out.println("Warning: unknown command switch '" + thisarg + "' was ignored");
				}
			}
		}
		
		// A second pass copies ordinary arguments in their original order. With none, m_arglist
		// stays null and getArgCount gives 0.
		if (0 == argc)
			m_arglist = null;
		else
		{ //There were some ordinary arguments on the command line, so copy
		  //them out into their final home.
			m_arglist = new String[argc];
			argc = 0;
			
			for (int index=0; index < argv.length; index++)
			{
				if (ifArg[index])
				{
					m_arglist[argc] = argv[index];
					argc++;
				}
			}
		}
	}
	public void dump(PrintStream where)
	{
		//Show the switches and all the ordinary arguments
		
		where.println("Valid Switched Parameters: " + m_paramswitches);
		for (int index=0; index < m_paramswitches.length(); index++)
			where.println(" " + m_paramswitches.substring(index, index+1) + ": " + m_params[index]);
		
		where.println("Valid Flag Switches: " + m_flagswitches);
		for (int index=0; index < m_flagswitches.length(); index++)
			where.println(" " + m_flagswitches.substring(index, index+1) + ": " + (0 != (m_flagbits & (1L<<index))));
		
		where.print("Arguments:");
		
		for (int index=0; index < getArgCount(); index++)
			where.print(" " + m_arglist[index]);
		where.println();
		// Expansion errors are printed rather than thrown, so the dump always finishes.
		try {
				expandArgs();
				where.println("Expanded arguments:");
				for (int i=0; i < getExpandedArgCount(); i++)
					where.println("\t" + getExpandedArgString(i));
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Takes a command line string and breaks it into arguments.  Spaces
	 * are delimiters except if surrounded by quotes.
	 */
	public static String[] parseCommandLine(String cmdLine)
	{
		Vector argv = new Vector();
		// The outer pos++ steps over whatever ended a token, either the closing quote or a
		// delimiter. So `a "b c" d` gives [a, b c, d], `""` gives nothing, and `"ab"cd` splits
		// into ab and cd. A quote inside an unquoted token is kept literally, and an unclosed
		// quote runs to the end.
		for (int curpos, pos = 0; pos < cmdLine.length(); 
			pos++)
		{
			boolean isarg = false;
			boolean quoted = false;
			for (; pos < cmdLine.length() && Character.isWhitespace(cmdLine.charAt(pos)); pos++)
				;
			if (pos < cmdLine.length() && cmdLine.charAt(pos) == '"')
			{
				quoted = true;
				pos++;
			}
			curpos = pos;
			for (; pos < cmdLine.length() && 
				((quoted && cmdLine.charAt(pos) != '"') || 
				(!quoted && !Character.isWhitespace(cmdLine.charAt(pos))));
				pos++)
			{
				isarg = true;	
			}
			if (isarg)
				argv.addElement(cmdLine.substring(curpos, pos));
		}
		String[] retval = new String[argv.size()];
		argv.copyInto(retval);
		return retval;
	}
}
