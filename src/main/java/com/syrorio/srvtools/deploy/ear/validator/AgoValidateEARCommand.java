/*
 * Registers the ValidateEAR command by returning a new PvEARValidator as its processor and
 * "ValidateEAR" as its name. main runs a PvEARValidator directly on the command-line arguments
 * through AgoCommandLineProcessor.
 */
package com.syrorio.srvtools.deploy.ear.validator;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class 	AgoValidateEARCommand
extends		AgoCommandProcessorFactory
{
	protected static final String VALIDATE_EAR	= "ValidateEAR";
	
	public AgiProcessor createCommandProcessor()
	{
		return new PvEARValidator();
	}
	
	public String getCommandName()
	{
		return VALIDATE_EAR;
	}
	
	public final static void main(String cmdlineArgs[])
	{
		AgoCommandLineProcessor.main(new PvEARValidator(), cmdlineArgs);
	}
}
