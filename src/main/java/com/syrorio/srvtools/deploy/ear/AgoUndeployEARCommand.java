/*
 * Registers the UndeployEAR command. The factory creates an EARUndeployer for the command
 * framework, and main runs a new one directly on the command-line arguments.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgoUndeployEARCommand extends AgoCommandProcessorFactory
{
	public static final String UNDEPLOY_EAR = "UndeployEAR";

	public AgiProcessor createCommandProcessor()
	{
		return new EARUndeployer();
	}

	public String getCommandName()
	{
		return UNDEPLOY_EAR;
	}

	public static final void main(String[] cmdlineArgs)
	{
		AgoCommandLineProcessor.main(new EARUndeployer(), cmdlineArgs);
	}
}
