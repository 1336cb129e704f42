package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Binds the Delete command to PvDelete. main and createCommandProcessor each build a new PvDelete,
 * so both must change together.
 */
public class AgDelete extends AgoCommandProcessorFactory
{

    protected static final String DELETE = "Delete";

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvDelete();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        return DELETE;
    }

    /**
     * Main method -- call with Delete.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvDelete(), cmdlineArgs);
    }

}
