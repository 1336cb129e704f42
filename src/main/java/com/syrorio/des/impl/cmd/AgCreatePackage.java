package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds CreatePackage to PvCreatePackage. main creates its own instance rather than calling
 * createCommandProcessor.
 */
public class AgCreatePackage extends AgoCommandProcessorFactory
{

	protected static final String CREATE_PACKAGE = "CreatePackage";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvCreatePackage();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return CREATE_PACKAGE;
	}
	
	/**
	 * Main method -- call with CreatePackage.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvCreatePackage(), cmdlineArgs);
	}

}
