package com.syrorio.des.impl.cmd;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * Backs the PublishToFile command with PvDownload. TYPE_LIST is visible within the package, and
 * its media entries carry a Media/ prefix, e.g. Media/Images.
 */
public class AgDownload extends AgoCommandProcessorFactory
{
    /**
     * This is the operation name shown by the command line.
     */
    protected static final String DOWNLOAD = "PublishToFile";

    /**
     * List of things we can download.
     */
    static final String[] TYPE_LIST =
    {
        "Forms",
        "Views",
        "Objects",
        "Pages",
        "Media/Images",
        "Media/Jars",
        "Media/Sounds",
        "Media/General"
    };

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#createCommandProcessor()
     */
    @Override
	public AgiProcessor createCommandProcessor()
    {
        return new PvDownload();
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoCommandProcessorFactory#getCommandName()
     */
    @Override
	public String getCommandName()
    {
        // The command is PublishToFile, not Download, so lookups by name must use that string.
        return DOWNLOAD;
    }

    /**
     * Main method -- call with PublishToFile.
     * 
     * @param cmdlineArgs the B-2-B command line.
     */
    public static final void main(String[] cmdlineArgs) {
        AgoCommandLineProcessor.main(new PvDownload(), cmdlineArgs);
    }

}
