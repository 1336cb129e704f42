package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds GetDefaultURL to PvGetDefaultUrl. The command name uses URL in capitals, unlike the class
 * name.
 */
public class AgGetDefaultUrl extends AgoCommandProcessorFactory
{

	protected static final String GETDEFAULTURL = "GetDefaultURL";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvGetDefaultUrl();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return GETDEFAULTURL;
	}

	/**
	 * Main method -- call with GetDefaultURL.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvGetDefaultUrl(), cmdlineArgs);
	}
}
