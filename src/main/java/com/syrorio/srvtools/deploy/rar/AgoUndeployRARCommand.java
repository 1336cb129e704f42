package com.syrorio.srvtools.deploy.rar;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * The Agora command utility AgoUndeployRARCommand is used to remove a
 * RAR file from database
 */

public class AgoUndeployRARCommand extends AgoCommandProcessorFactory {

    /** Command processed by this processor. */
    public static final String UNDEPLOY_RAR = "UndeployRAR";

    /**
     * Define the command processor to undeploy a RAR
     *
     * @return <code>com.syrorio.des.cmd.AgiProcessor</code> object associated with the command
     */
    public AgiProcessor createCommandProcessor() {
        // Each call returns a new processor, so argument state is never shared between commands.
        return new RARUndeployer();
    }

    /**
     * Obtain the name of the command.
     *
     * @return command name
     */
    public String getCommandName() {
        return UNDEPLOY_RAR;
    }

    /**
     * @param cmdlineArgs command line arguments
     */
    public static final void main(String[] cmdlineArgs) {
        // Running this class directly drives a new RARUndeployer, just as createCommandProcessor
        // would supply.
        AgoCommandLineProcessor.main(new RARUndeployer(), cmdlineArgs);
    }
}
