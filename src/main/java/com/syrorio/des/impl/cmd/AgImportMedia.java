package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds ImportMedia to PvImportMedia. main builds its own instance, so both places must name the
 * same class.
 */
public class AgImportMedia extends AgoCommandProcessorFactory
{

	protected static final String IMPORT_MEDIA = "ImportMedia";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvImportMedia();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return IMPORT_MEDIA;
	}

	/**
	 * Main method -- call with ImportMedia.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvImportMedia(), cmdlineArgs);
	}
}
