/*
 * Registers the DeployEAR command. The factory gives a new PvEARDeployer to the command framework,
 * and main runs that same kind of processor directly on the command-line arguments.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgoDeployEARCommand extends AgoCommandProcessorFactory
{
	public static final String DEPLOY_EAR = "DeployEAR";

	public AgiProcessor createCommandProcessor()
	{
		return new PvEARDeployer();
	}

	public String getCommandName()
	{
		return DEPLOY_EAR;
	}

	public static final void main(String[] cmdlineArgs)
	{
		AgoCommandLineProcessor.main(new PvEARDeployer(), cmdlineArgs);
	}
}
