/*
 * Provides the ModifyCP command: every createCommandProcessor call returns a new
 * PvModifyConnectionPool, getCommandName returns ModifyCP, and main builds its own
 * PvModifyConnectionPool, giving it and the unchanged arguments to AgoCommandLineProcessor.main
 * instead of going through a factory instance.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgModifyConnectionPool extends AgoCommandProcessorFactory
{
    protected static final String MODIFY_CONNECTION_POOL = "ModifyCP";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvModifyConnectionPool();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return MODIFY_CONNECTION_POOL;
    }
    
    /**
     * Main method -- call with ModifyCP.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        // Builds the processor directly, so a change to createCommandProcessor does not affect
        // this entry point.
        AgoCommandLineProcessor.main(new PvModifyConnectionPool(), cmdlineArgs);
    }

}
