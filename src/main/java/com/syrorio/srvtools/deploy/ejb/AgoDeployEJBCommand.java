/*
 * Registers the DeployEJB command. The factory supplies the command name and a new PvEJBDeployer
 * for each request. main runs a PvEJBDeployer directly on the raw command-line arguments.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Factory for the DeployEJB command.
 */
public class AgoDeployEJBCommand extends AgoCommandProcessorFactory
{
	protected static final String DEPLOY_EJB = "DeployEJB";

	/**
	 * @see AgoCommandProcessorFactory#createCommandProcessor()
	 */
	public AgiProcessor createCommandProcessor()
	{
		return new PvEJBDeployer();
	}

	/**
	 * @see AgoCommandProcessorFactory#getCommandName()
	 */
	public String getCommandName()
	{
		return DEPLOY_EJB;
	}

	public final static void main(String []cmdlineArgs)
	{
		AgoCommandLineProcessor.main(new PvEJBDeployer(), cmdlineArgs);
	}
}
