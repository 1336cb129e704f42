/*
 * Makes PvSourceControl available as the SourceControl command; createCommandProcessor never
 * reuses an instance, and main offers a standalone launch with the raw arguments.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSourceControl extends AgoCommandProcessorFactory 
{
    protected static final String SOURCE_CONTROL = "SourceControl";

    //----------
    public AgSourceControl()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvSourceControl();
    }

    //----------
    public String getCommandName()
    {
        // The reported name matches the class name without its Ag prefix.
        return SOURCE_CONTROL;
    }

    //----------
    public static final void main(String[] cmdlineArgs)
    {
        AgoCommandLineProcessor.main(new PvSourceControl(), cmdlineArgs);
    }
}
