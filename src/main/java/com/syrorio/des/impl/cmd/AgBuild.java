package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds the command name Build to PvBuild. main creates its own PvBuild, so both places must name
 * the same class.
 */
public class AgBuild extends AgoCommandProcessorFactory
{

    /**
     * This is the build operation name shown by the command line.
     */
    protected static final String BUILD = "Build";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvBuild();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return BUILD;
    }

    /**
     * Main method -- call with Build.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static final void main(String[] cmdlineArgs) {
        // Bypasses createCommandProcessor and hands a new PvBuild straight to the command line
        // runner.
        AgoCommandLineProcessor.main(new PvBuild(), cmdlineArgs);
    }

}
