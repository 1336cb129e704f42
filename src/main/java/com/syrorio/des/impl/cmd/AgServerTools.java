/*
 * Exposes PvServerTools as the command ServerState, building a new processor whenever one is
 * requested and offering main for direct runs.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgServerTools extends AgoCommandProcessorFactory 
{
    /**
     * The command name is ServerState, not ServerTools; getCommandName returns this value.
     */
    protected static final String SERVER_TOOLS = "ServerState";

    //----------
    public AgServerTools() 
    {
    }

    //----------
    public AgiProcessor createCommandProcessor() 
    {
        return new PvServerTools();
    }

    //----------
    public String getCommandName() 
    {
        return SERVER_TOOLS;
    }

    //----------
    public static final void main(String[] cmdlineArgs) 
    {
        AgoCommandLineProcessor.main(new PvServerTools(), cmdlineArgs);
    }
}
