/*
 * Registers the Prefs command: createCommandProcessor returns a new PvPrefs on each call,
 * getCommandName returns Prefs, and the static main creates its own PvPrefs and forwards it with
 * the unmodified arguments to AgoCommandLineProcessor.main, bypassing any factory instance.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgPrefs extends AgoCommandProcessorFactory
{
    /**
     * Returned as-is by getCommandName; the main Javadoc names the same string.
     */
    protected static final String PREFS = "Prefs";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvPrefs();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return PREFS;
    }
    
    /**
     * Main method -- call with Prefs.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static final void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvPrefs(), cmdlineArgs);
    }

}
