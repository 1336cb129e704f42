/*
 * Ties the AddDatabase command to PvAddDatabase: createCommandProcessor builds a fresh processor
 * on every call and getCommandName returns AddDatabase, whereas main bypasses the factory and
 * gives AgoCommandLineProcessor.main its own new PvAddDatabase together with the untouched
 * command-line arguments.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgAddDatabase extends AgoCommandProcessorFactory
{

    protected static final String ADD_DATABASE = "AddDatabase";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        // No instance is cached, so two calls yield two independent processors.
        return new PvAddDatabase();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return ADD_DATABASE;
    }
    
    /**
     * Main method -- call with AddDatabase.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvAddDatabase(), cmdlineArgs);
    }

}
