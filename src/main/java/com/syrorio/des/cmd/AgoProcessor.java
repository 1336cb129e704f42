package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.Assert;

import java.io.PrintStream;
import java.util.Vector;

/**
 * The AgoProcessor class provides a skeletal implementation for AgiProcessor
 *
 */
public abstract class AgoProcessor implements AgiProcessor {
	protected boolean m_cmdline;
	protected AgiMessageDisplay m_display;
	/**
	 * This stays null until setArguments is called, and the accessors below assert on that.
	 */
	protected AgoArgument[] m_args;
	
	/**
	 * Return specified parameter
	 * @param nth Index of the non-switch argument.
	 * @return The value of the non-switch argument specified by nth, or null.
	 */
	protected Object getArgumentData(int nth) {
		Assert.isNonNull(m_args, "Must call setArguments() before getArgumentData()"); //$NON-NLS-1$
		for (int i = 0; i < m_args.length; ++i) {
			// Only unnamed arguments (sw null) match by index, and the first match wins. Null is
			// returned both when nothing matches and when the match holds null data.
			if (m_args[i].sw == null && m_args[i].index == nth) {
				return m_args[i].paramData;
			}
		}

		// Return null if not found
		return null;
	}

	/**
	 * Return specified parameter
	 * @param paramID A string identifying the switch argument.
	 * @return The value of the switch argument specified by paramID.
	 */
	protected Object getArgumentData(String paramID) {
		Assert.isNonNull(m_args, "Must call setArguments() before getArgumentData()"); //$NON-NLS-1$

		for (int i = 0; i < m_args.length; ++i) {
			// The switch name must match exactly, case included, and the first match wins.
			if (m_args[i].sw != null && m_args[i].sw.equals(paramID)) {
				return m_args[i].paramData;
			}
		}

		// Return null if not found
		return null;
	}

	/** Return the command arguments that the command processor
	 * requires to work properly.
	 * @return Array of AgoArgument objects, which contain
	 * metadata information that describe the specific
	 * expected parameters for this command.  The parameter
	 * attributes should be specified using local static variables 
	 * such that when changes to attributes are implemented only
	 * the programmer implementing changes to the individual command
	 * should be affected.
	 */
	public abstract AgoArgument[] getArguments();

	/**
	 * @return A brief description of the command.
	 */
	public abstract String getCommandDescription();

	/**
	 * @return Status code of the command, 0 by default.
	 */
	public int getStatus() {
		// Subclasses report a nonzero code for warnings or errors by overriding this.
		return 0;
	}

	/** Return any warnings, if any.
	 * @return A vector of warning messages, if any.
	 */
	public Vector getWarnings() {
		// This returns null, not an empty vector, when there are no warnings, so callers must
		// check for null.
		return null;
	}

	/**
	 * Run the command without setting the arguments or printing the usage.
	 * @param cmdlineArgs Array of AgoArgument objects that are the
	 *   command line arguments.
	 * @return Status code of executing the command, 0 is success.
	 * @exception AgoUsageException If there is a problem with the command line syntax then throw usage exception
	 * @exception Exception Any exceptions occurring from running the command.
	 */ 
	public abstract int go(AgoArgument[] cmdlineArgs) throws AgoUsageException, Exception;

	/** 
	 * Determines whether a switch was specified on the command line.
	 * This method is case sensitive.
	 * @param sw Switch to look for in the arguments
	 * @return true if found, false otherwise.
	 */
	protected boolean hasSwitch(String sw) {
		Assert.isNonNull(m_args, "Must call setArguments() before hasSwitch()"); //$NON-NLS-1$

		for (int i = 0; i < m_args.length; ++i) {
			if (m_args[i].sw != null && m_args[i].sw.equals(sw)) {
				return true;
			}
		}

		return false;
	}

	/** Initialize the command processor.
	 * @param cmdline Indicates whether or not this command processor
	 * is to be run in the command line.  Some commands can not be run
	 * in different contexts, so they may want to know this.
	 * @param display A message dispatcher, for display messages about the
	 * status of the command.  This interface is implemented differently
	 * depending on whether you are dispatching in the command line, or in
	 * the GUI.
	 */
	public void init(boolean cmdline, AgiMessageDisplay display) {
		m_cmdline = cmdline;
		m_display = display;
	}

	/** 
	 * Print detailed usage information about this command -- including command description.
	 */
	public abstract void printUsage(PrintStream out);

	/**
	 * Set the arguments for this command.
	 * @param cmdlineArgs Command line arguments as AgoArgument objects
	 * @exception AgoUsageException If there is a problem with the command line syntax then throw usage exception
	 */
	public void setArguments(AgoArgument[] cmdlineArgs) throws AgoUsageException {
		// m_args is assigned before the help check because hasSwitch asserts that it is set.
		m_args = cmdlineArgs;

		// If a help parameter detected, throw usage exception
		if (hasSwitch("?") ) { //$NON-NLS-1$
			// A "?" switch stops argument handling with a bare usage exception.
			throw new AgoUsageException();
		}
	}
}
