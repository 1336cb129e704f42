/*
 * Pairs the ImportSource command with PvSourceImporter; every createCommandProcessor call builds a
 * new processor, and main runs one through the shared command-line driver.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSourceImporter extends AgoCommandProcessorFactory {
    /**
     * The word order is reversed from the class name, giving ImportSource.
     */
    protected static final String IMPORT_SOURCE = "ImportSource";

    //----------
    public AgSourceImporter() 
    {
    }

    //----------
    public AgiProcessor createCommandProcessor() 
    {
        return new PvSourceImporter();
    }

    //----------
    public String getCommandName() 
    {
        return IMPORT_SOURCE;
    }

    //----------
    public static final void main(String[] cmdlineArgs) 
    {
        AgoCommandLineProcessor.main(new PvSourceImporter(), cmdlineArgs);
    }
}
