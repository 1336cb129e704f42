/*
 * Binds the ListCP command to PvListConnectionPools: createCommandProcessor allocates a new
 * processor per call, getCommandName yields ListCP, and the static main constructs its own
 * PvListConnectionPools and passes it with the raw arguments to AgoCommandLineProcessor.main
 * without using a factory instance.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgListConnectionPools extends AgoCommandProcessorFactory
{
    
    protected static final String LIST_CONNECTION_POOLS = "ListCP";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvListConnectionPools();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return LIST_CONNECTION_POOLS;
    }
    
    /**
     * Main method -- call with ListCP.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        // Builds the processor here, so changes to createCommandProcessor do not reach this entry
        // point.
        AgoCommandLineProcessor.main(new PvListConnectionPools(), cmdlineArgs);
    }

}
