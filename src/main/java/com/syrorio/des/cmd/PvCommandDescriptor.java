package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgSort;
import com.syrorio.rt.util.QSortCompare;

///////////////////////////////////////////////////////////////////////////
//
// This class represents the name of a command and the factory used to
// create its command processor.  This class is package-level visible only.
//
///////////////////////////////////////////////////////////////////////////
class PvCommandDescriptor implements QSortCompare {

	// Command Name
	private String m_name;
  	/**
  	 * The command name is read once from the factory at construction and kept. The commands map
  	 * key is its lowercase form.
  	 */
  	private AgiCommandProcessorFactory m_proc;

    ///////////////////////////////////////////////////////////////////////////
    //
	// Construct a command descriptor given a command processor factory
    //
    ///////////////////////////////////////////////////////////////////////////
	PvCommandDescriptor(AgiCommandProcessorFactory cmdProcessor) {
		// The factory must return a non-null name, because callers lowercase it and sort by it.
		m_name = cmdProcessor.getCommandName();
		m_proc = cmdProcessor;
	}  
  
  	///////////////////////////////////////////////////////////////////////////
    //
	// Compares the command name of this command descriptor to another.
	// Returns: negative integer, zero, or positive integer if the name specified
	//          by this command descriptor is less than, equal to, 
	//		    or greater than the name specified by the command descriptor
	//          specified by argument o2.
    //
    ///////////////////////////////////////////////////////////////////////////
	public int compare(QSortCompare o2, Object userdata) {
		// Both objects must be PvCommandDescriptor, or the cast throws ClassCastException.
		PvCommandDescriptor otherDesc = (PvCommandDescriptor)o2;
		return AgSort.compare(getName(), otherDesc.getName(), AgSort.SORTSTRING, false, null);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Return a brief comment describing the command.
	//
    ///////////////////////////////////////////////////////////////////////////
	String getDesc() {
		// The description is delegated to the factory on every call, not cached.
		return m_proc.getCommandDescription();
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Return the command name.
	//
    ///////////////////////////////////////////////////////////////////////////
	String getName() {
		return m_name;
	}  

	///////////////////////////////////////////////////////////////////////////
	//
	// Return an instance of the command processor.
	//
    ///////////////////////////////////////////////////////////////////////////
	AgiProcessor getProcessor() {
		// The factory must extend AgoCommandProcessorFactory. One that only implements the
		// interface makes this cast throw ClassCastException.
		return ((AgoCommandProcessorFactory)m_proc).getCommandProcessor();
	}
}
