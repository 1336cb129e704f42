/*
 * Supplies PvSetSecurity processors for the SetSecurity command, one new instance per
 * createCommandProcessor call, plus a main that runs the processor straight from the command line.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSetSecurity extends AgoCommandProcessorFactory 
{
    protected static final String SET_SECURITY = "SetSecurity";

    //----------
    public AgSetSecurity()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvSetSecurity();
    }

    //----------
    public String getCommandName()
    {
        return SET_SECURITY;
    }

    //----------
    public static final void main(String[] cmdlineArgs)
    {
        // Arguments reach the driver as given, with no checks made here.
        AgoCommandLineProcessor.main(new PvSetSecurity(), cmdlineArgs);
    }
}
