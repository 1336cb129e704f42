package com.syrorio.des.cmd;

import java.io.PrintStream;

/** 
 *	Provides information about a processor that is needed for display via a non command-line
 *	gui.
 * 
 *	@see		com.syrorio.des.cmd.AgiProcessor
 */
public interface AgiProcessorUsage {

    /**
        Displays option list for processor to the given stream.
    */
    void printUsage(PrintStream out);

    /**
        Gets description of command for processor.
    */
    String getCommandDescription();
}
