/*
 * Exposes the GetConsole command: each createCommandProcessor call returns a new PvGetConsole and
 * getCommandName reports GetConsole, while main does not go through the factory but hands a
 * separately created PvGetConsole and the unchanged arguments to AgoCommandLineProcessor.main.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgGetConsole extends AgoCommandProcessorFactory
{
    /**
     * The only value getCommandName returns; the main Javadoc repeats it as the invocation name.
     */
    protected static final String GET_CONSOLE = "GetConsole";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvGetConsole();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return GET_CONSOLE;
    }
    
    /**
     * Main method -- call with GetConsole.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvGetConsole(), cmdlineArgs);
    }

}
