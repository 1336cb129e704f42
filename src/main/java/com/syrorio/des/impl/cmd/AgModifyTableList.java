package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds ModifyTableList to PvModifyTableList. main and createCommandProcessor each build a new
 * instance.
 */
public class AgModifyTableList extends AgoCommandProcessorFactory
{
	protected static final String MODIFY_TABLE_LIST = "ModifyTableList";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvModifyTableList();
	}


	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return MODIFY_TABLE_LIST;
	}

	/**
	 * Main method -- call with ModifyTableList.
	 * 
	 * @param cmdlineArgs the B-2-B command line.
	 */
	public static final void main(String[] cmdlineArgs) {
		AgoCommandLineProcessor.main(new PvModifyTableList(), cmdlineArgs);
	}
	
}
