package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds ClearDefaultURL to PvClearDefaultUrl. The command name is spelled with URL in capitals,
 * unlike the class name.
 */
public class AgClearDefaultUrl extends AgoCommandProcessorFactory
{

	protected static final String CLEARDEFAULTURL = "ClearDefaultURL";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvClearDefaultUrl();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return CLEARDEFAULTURL;
	}

	/**
	 * Main method -- call with ClearDefaultURL.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvClearDefaultUrl(), cmdlineArgs);
	}
}
