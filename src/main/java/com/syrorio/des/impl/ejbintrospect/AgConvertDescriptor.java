package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

public class AgConvertDescriptor extends AgoCommandProcessorFactory {
    protected final static String CONVERT_EJB = "ConvertEJB";

    /**
     * Create the PvConvertDescriptor parameter validator for the
     * -ConvertEJB commandline.
     * 
     * @return A new command line validator for the convert command.
     */
    public AgiProcessor createCommandProcessor() {
        return new PvConvertDescriptor();
    }

    /**
     * @return The name by which the command may be invoked on the command-line.
     */
    public String getCommandName() {
        // This is the name the command is invoked by on the command line, as ConvertEJB.
        return CONVERT_EJB;
    }

    /**
     * Main method for command-line.
     * 
     * @param args
     *            The command-line arguments or options.
     */
    public static void main(String[] args) {
        // main skips the factory and hands a fresh PvConvertDescriptor straight to the
        // command-line processor.
        AgoCommandLineProcessor.main(new PvConvertDescriptor(), args);
    }
}
