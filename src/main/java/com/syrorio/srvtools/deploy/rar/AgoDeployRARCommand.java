/*
 * Exposes the RAR deployer as a named command: the factory hands the command framework a new
 * PvRARDeployer on each call, and main runs one directly from the command line.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Command line command to invoke the RAR deployer.
 * 
 */
public class AgoDeployRARCommand extends AgoCommandProcessorFactory {

    /**
     * Name under which this factory's command is known; getCommandName returns it.
     */
    public static final String DEPLOY_RAR = "DeployRAR";

    public AgiProcessor createCommandProcessor() {
        return new PvRARDeployer();
    }

    /**
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    public String getCommandName() {
        return DEPLOY_RAR;
    }

    public static final void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvRARDeployer(), cmdlineArgs);
    }

}
