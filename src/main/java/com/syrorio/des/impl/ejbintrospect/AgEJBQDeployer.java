package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

/**
 * The command line factory for deployment of new EJBs to an EJB Container. Also
 * performs command line validation.
 */
public class AgEJBQDeployer extends AgoCommandProcessorFactory {
    /**
     * This is the name used to invoke the quick deploy command on the command line.
     */
    protected static final String QDEPLOY_EJB = "QuickDeployEJB";

    /**
     * Create the deployment parameter validator for the -QuickDeployEJB commandline.
     * 
     * @return A new command line validator for the deployment command.
     */
    public AgiProcessor createCommandProcessor() {
        return new PvEJBQDeployer();
    }

    /**
     * @return The name by which the command may be invoked on the command-line.
     */
    public String getCommandName() {
        return QDEPLOY_EJB;
    }

    /**
     * Main method for command-line.
     * 
     * @param cmdlineArgs
     *            The command-line arguments or options.
     */
    public final static void main(String[] cmdlineArgs) {
        // main skips the factory and passes a fresh PvEJBQDeployer to the command-line processor.
        AgoCommandLineProcessor.main(new PvEJBQDeployer(), cmdlineArgs);
    }
}
