/*
 * Exposes the WAR-building processor under the command name BuildWAR, through the factory, which
 * hands out a new PvBuildWar on each createCommandProcessor call, or directly from the command
 * line via main.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Class which wraps PvBuildWar in a AgoCommandProcessorFactory
 */
public class AgBuildWAR extends AgoCommandProcessorFactory
{
    protected static final String BUILD_WAR = "BuildWAR";
    //************************************************************************
    // PUBLIC
    //************************************************************************

    public AgiProcessor createCommandProcessor()
    {
        // A new processor per call means no state carries over from one run to the next.
        return new PvBuildWar() ;
    }
    //========================================================================

    public String getCommandName()
    {
        return BUILD_WAR ;
    }
    //========================================================================

    /**
     * Main command line entry point.
     */
    public static final void main(String[] cmdlineArgs)
    {
        // Skips the factory and gives a new processor straight to the shared command-line driver.
        AgoCommandLineProcessor.main(new PvBuildWar(), cmdlineArgs);
    }
}
