/*
 * Registers the AddCP command: the factory hands out a new PvAddConnectionPool for each
 * createCommandProcessor call and reports AddCP as its name, while main skips the factory and
 * passes its own new processor straight to AgoCommandLineProcessor.main with the raw arguments.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgAddConnectionPool extends AgoCommandProcessorFactory
{

    /**
     * Returned unchanged by getCommandName, so changing it renames the command.
     */
    protected static final String ADD_CONNECTION_POOL = "AddCP";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvAddConnectionPool();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return ADD_CONNECTION_POOL;
    }
    
    /**
     * Main method -- call with AddCP.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvAddConnectionPool(), cmdlineArgs);
    }

}
