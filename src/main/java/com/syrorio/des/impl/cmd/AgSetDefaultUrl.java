/*
 * Connects the command name SetDefaultURL to PvSetDefaultUrl; the factory keeps no fields, so each
 * processor it creates starts out independent.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSetDefaultUrl extends AgoCommandProcessorFactory
{
    /**
     * The name ends in an uppercase URL, while the class name uses Url.
     */
    protected static final String SETDEFAULTURL = "SetDefaultURL";

    //----------
    public AgSetDefaultUrl()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvSetDefaultUrl();
    }

    //----------
    public String getCommandName()
    {
        return SETDEFAULTURL;
    }

    //----------
    public static final void main(String[] cmdlineArgs)
    {
        // Direct launch path that bypasses createCommandProcessor.
        AgoCommandLineProcessor.main(new PvSetDefaultUrl(), cmdlineArgs);
    }
}
