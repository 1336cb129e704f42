/*
 * Registers the undeploy command: the factory methods hand out a new PvUndeploy processor and the
 * command name, and main runs the same kind of processor directly from the command line.
 */
package com.syrorio.srvtools.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class 
AgoUndeploy
extends 
AgoCommandProcessorFactory
{
	protected static final String UNDEPLOY = "Undeploy"; 

	public AgiProcessor
	createCommandProcessor()
	{
		return  new PvUndeploy();
	}

	public String 
	getCommandName() 
	{ 
		return UNDEPLOY;
	}

	public static void 
	main( String[] cmdlineArgs ) 
	{
		AgoCommandLineProcessor.main( new PvUndeploy(), cmdlineArgs ) ;
	} ;

} ;
