package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgClearLog extends AgoCommandProcessorFactory
{
	/**
	 * Public, unlike most of the other command names, so code outside this package can refer to
	 * ClearLog.
	 */
	public static final String CLEAR_LOG = "ClearLog";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvClearLog();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return CLEAR_LOG;
	}

	/**
	 * Main method -- call with ClearLog.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvClearLog(), cmdlineArgs);
	}
}
