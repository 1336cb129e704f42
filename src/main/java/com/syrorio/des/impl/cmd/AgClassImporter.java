package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds ImportClass to PvClassImporter. main builds its own instance, so both places must agree on
 * the class.
 */
public class AgClassImporter extends AgoCommandProcessorFactory
{
	protected static final String IMPORT_CLASS = "ImportClass";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvClassImporter();
	}


	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return IMPORT_CLASS;
	}

	/**
	 * Main method -- call with ImportClass.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvClassImporter(), cmdlineArgs);
	}
}
