/*
 * Pairs the command name RemoveDatabase with PvRemoveDatabase; the factory keeps no state, so
 * every createCommandProcessor call yields an independent processor.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgRemoveDatabase extends AgoCommandProcessorFactory 
{
    protected static final String REMOVE_DATABASE = "RemoveDatabase";

    //----------
    public AgRemoveDatabase()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvRemoveDatabase();
    }

    //----------
    public String getCommandName()
    {
        return REMOVE_DATABASE;
    }

    //----------
    public static final void main(String[] cmdlineArgs)
    {
        // Entry point for direct launch: a fresh processor and the untouched argument array go to
        // the shared driver.
        AgoCommandLineProcessor.main(new PvRemoveDatabase(), cmdlineArgs);
    }
}
