package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds ImportPage to PvPageImporterWrapper. main builds its own instance rather than calling
 * createCommandProcessor, so both must change together.
 */
public class AgPageImporterWrapper extends AgoCommandProcessorFactory
{
	protected static final String IMPORT_PAGE = "ImportPage";

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
	 */
	@Override
	public AgiProcessor createCommandProcessor()
	{
		return new PvPageImporterWrapper();
	}

	/* (non-Javadoc)
	 * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
	 */
	@Override
	public String getCommandName()
	{
		return IMPORT_PAGE;
	}

	/**
	 * Main method -- call with ImportPage.
	 * 
	 * @param args the B-2-B command line.
	 */
	public static void main(String[] args) {
		AgoCommandLineProcessor.main(new PvPageImporterWrapper(), args);
	}

}
