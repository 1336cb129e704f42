package com.syrorio.des.cmd;

import com.syrorio.rt.util.AgiMessageDisplay;

import java.util.Vector;

/**
    Interface for processing a server command from a command line.
*/

public interface AgiProcessor extends AgiProcessorUsage {

    /**
        Called on the instance before calling go(). Allows you to store off the
        message display object, which is needed as an argument to various RTS
        APIs.
    */
    void init(boolean bUserCommandLineInterface, AgiMessageDisplay msgs);

    /**
        Gets array description of arguments for processor.
    */
    AgoArgument[] getArguments();

    /**
        Run a server command. Exceptions are passed up the chain and displayed to the user. 
        @param actualArgs The actual arguments based passed in on the command line. These will match 
        the arguments in getArguments(), except for attaching more precise types to prompt arguments 
        and only including optional arguments that were present. It is common to cast each element 
        to AgoArgument and just use its data field directly.
        @throw AgoUsageException if an invalid argument was passed. If you throw 
        this exception, the command line interface will display the command usage 
        for you.
    */
    int go(AgoArgument[] actualArgs) throws
    AgoUsageException, Exception
    ;

    /**
     *	This routine returns the processors 'status'.  This can be called at any time.  The
     *	processor should set its status at any point so a subsequent call to this routine
     *	can get it.
     *
     *	@return	The processors last message status (The normal value is 0).
     */
    public int getStatus();

    /** 
     *	This method returns a vector of warnings that were encountered during it's processing.
     *	@discussion A Vector filled with String object that describe warning that occured during
     *	processing.  The contents of the Vector should not be modified by the caller.
     *	@return the Vector
     */
    public Vector getWarnings();

}
