/*
 * Registers the DeployCAR command: the factory reports that name and hands out a new PvCARDeployer
 * on each request, and main runs one such deployer directly through the shared command-line
 * processor with the raw arguments.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgoDeployCARCommand extends AgoCommandProcessorFactory {

    protected static final String DEPLOY_CAR = "DeployCAR";

    public AgiProcessor createCommandProcessor() {
        return new PvCARDeployer();
    }

    public String getCommandName() {
        return DEPLOY_CAR;
    }

    public static final void main(String args[]) {
        PvCARDeployer theCmd = new PvCARDeployer();
        AgoCommandLineProcessor.main(theCmd, args);
    }
}
