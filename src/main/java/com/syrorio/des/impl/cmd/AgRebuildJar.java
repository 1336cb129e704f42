/*
 * Maps the command name RebuildJAR to PvRebuildJar, creating a new processor on each
 * createCommandProcessor call, while main lets the command run from a shell.
 */
package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgRebuildJar extends AgoCommandProcessorFactory 
{
    /**
     * The command name keeps the uppercase JAR, unlike the class name.
     */
    protected static final String REBUILD_JAR = "RebuildJAR";

    //---------- 
    public AgRebuildJar() 
    { 
    }

    //----------
    public AgiProcessor createCommandProcessor() 
    { 
        return new PvRebuildJar(); 
    }

    //----------
    public String getCommandName() 
    { 
        return REBUILD_JAR; 
    }

    //----------
    public static final void main(String[] cmdlineArgs) 
    {
        AgoCommandLineProcessor.main(new PvRebuildJar(), cmdlineArgs);
    }

}
