/*
 * Provides the DeployWAR command in two ways: as a factory that creates a new PvWARDeployer on
 * every createCommandProcessor call, and through main, which passes one PvWARDeployer and the raw
 * arguments to the shared command-line processor.
 */
package com.syrorio.srvtools.deploy.war;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgoDeployWARCommand extends AgoCommandProcessorFactory
{
	protected static final String DEPLOY_WAR = "DeployWAR";
	
	public AgoDeployWARCommand()
	{
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	public AgiProcessor createCommandProcessor() 
	{
		return new PvWARDeployer();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	public String getCommandName() 
	{
		return AgoDeployWARCommand.DEPLOY_WAR;
	}
	
	public static final void main( String[] cmdlineArgs )
	{
		AgoCommandLineProcessor.main( new PvWARDeployer(), cmdlineArgs );
	}
}
