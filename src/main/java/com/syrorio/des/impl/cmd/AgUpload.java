/*
 * Offers PvUpload as the PublishFromFile command, with a fresh processor per
 * createCommandProcessor call and a main for direct command-line runs.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgUpload extends AgoCommandProcessorFactory 
{
    /**
     * The command name PublishFromFile shares nothing with the class name AgUpload.
     */
    protected static final String UPLOAD = "PublishFromFile";

    //----------
    public AgUpload() 
    {
    }

    //----------
    public AgiProcessor createCommandProcessor() 
    {
        return new PvUpload();
    }

    //----------
    public String getCommandName() 
    {
        return UPLOAD;
    }

    //----------
    public static final void main(String[] cmdlineArgs) 
    {
        AgoCommandLineProcessor.main(new PvUpload(), cmdlineArgs);
    }
}
