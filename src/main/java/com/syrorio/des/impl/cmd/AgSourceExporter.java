/*
 * Registers PvSourceExporter under the command name ExportSource, producing a new processor per
 * request and letting main drive one directly from the shell.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSourceExporter extends AgoCommandProcessorFactory {
    /**
     * The verb comes first here, so the name reads ExportSource, not SourceExporter.
     */
    protected static final String EXPORT_SOURCE = "ExportSource";

    //----------
    public AgSourceExporter() 
    {
    }

    //----------
    public AgiProcessor createCommandProcessor() 
    {
        return new PvSourceExporter();
    }

    //----------
    public String getCommandName() 
    {
        return EXPORT_SOURCE;
    }

    //----------
    public static final void main(String[] cmdlineArgs) 
    {
        AgoCommandLineProcessor.main(new PvSourceExporter(), cmdlineArgs);
    }
}
