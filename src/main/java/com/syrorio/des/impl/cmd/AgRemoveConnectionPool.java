/*
 * Registers PvRemoveConnectionPool under the short command name RemoveCP; each
 * createCommandProcessor call returns a new instance, and main hands another one directly to the
 * command-line driver with unchanged arguments.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgRemoveConnectionPool extends AgoCommandProcessorFactory
{
    /**
     * getCommandName reports this short form, not the class name.
     */
    protected static final String REMOVE_CONNECTION_POOL = "RemoveCP";

    //----------
    public AgRemoveConnectionPool()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvRemoveConnectionPool();
    }

    //----------
    public String getCommandName()
    {
        return REMOVE_CONNECTION_POOL;
    }

    //----------
    public static void main(String[] cmdlineArgs)
    {
        AgoCommandLineProcessor.main(new PvRemoveConnectionPool(), cmdlineArgs);
    }
}
