/*
 * Registers the EAR deployer under the command name DeployEAR12. The factory path returns a new
 * PvEARDeployer on each createCommandProcessor call, and main passes one straight to the shared
 * command-line driver.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Class which wraps PvEARDeployer in a AgoCommandProcessorFactory
 */
public class AgEARDeployer extends AgoCommandProcessorFactory
{
    /**
     * Returned by getCommandName; unlike DeployCAR and DeployWAR, this name ends in 12.
     */
    protected static final String DEPLOY_EAR = "DeployEAR12";
    //************************************************************************
    // PUBLIC
    //************************************************************************

    public AgiProcessor createCommandProcessor()
    {
        return new PvEARDeployer() ;
    }
    //========================================================================

    public String getCommandName()
    {
        return DEPLOY_EAR ;
    }
    //========================================================================

    /**
     * Main command line entry point.
     */
    public static final void main(String[] cmdlineArgs)
    {
        AgoCommandLineProcessor.main(new PvEARDeployer(), cmdlineArgs);
    }
}
