/*
 * Binds SetUserGroupInfo to PvSetUserGroupInfo: the factory side creates a new processor for each
 * request, while main gives one straight to AgoCommandLineProcessor with the unmodified argument
 * array.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgSetUserGroupInfo extends AgoCommandProcessorFactory 
{
    /**
     * This is the same text as the class name without the Ag prefix.
     */
    protected static final String SET_USER_GROUP_INFO = "SetUserGroupInfo";

    //----------
    public AgSetUserGroupInfo()
    {
    }

    //----------
    public AgiProcessor createCommandProcessor()
    {
        return new PvSetUserGroupInfo();
    }

    //----------
    public String getCommandName()
    {
        return SET_USER_GROUP_INFO;
    }

    //----------
    public static final void main(String[] cmdlineArgs)
    {
        AgoCommandLineProcessor.main(new PvSetUserGroupInfo(), cmdlineArgs);
    }
}
