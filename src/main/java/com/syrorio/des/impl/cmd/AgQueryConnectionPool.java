/*
 * Ties the command name QueryCP to PvQueryConnectionPool: createCommandProcessor builds a fresh
 * processor per call, and main runs one directly with the raw arguments.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgQueryConnectionPool extends AgoCommandProcessorFactory
{
    protected static final String QUERY_CONNECTION_POOL = "QueryCP";

    //----------
    public AgQueryConnectionPool()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvQueryConnectionPool();
    }

    //----------
    public String getCommandName()
    {
        return QUERY_CONNECTION_POOL;
    }

    //----------
    public static void main(String[] cmdlineArgs)
    {
        // Runs outside any factory lookup, so the name constant plays no part here.
        AgoCommandLineProcessor.main(new PvQueryConnectionPool(), cmdlineArgs);
    }
}
