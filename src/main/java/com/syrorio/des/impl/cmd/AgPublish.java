/*
 * Connects the Publish command to PvPublish: each createCommandProcessor call yields a new
 * processor, getCommandName reports Publish, and main bypasses the factory by handing its own
 * PvPublish plus the raw arguments to AgoCommandLineProcessor.main.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgPublish extends AgoCommandProcessorFactory
{

    protected static final String PUBLISH = "Publish";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        // A fresh instance per call, so processors share no state through this factory.
        return new PvPublish();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return PUBLISH;
    }

    /**
     * Main method -- call with Publish.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static final void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvPublish(), cmdlineArgs);
    }

}
