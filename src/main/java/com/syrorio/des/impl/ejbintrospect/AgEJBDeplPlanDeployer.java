package com.syrorio.des.impl.ejbintrospect;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

import java.util.ArrayList;

/**
 * The command line factory for deployment of new EJBs to an EJB Container. Also
 * performs command line validation.
 */
public class AgEJBDeplPlanDeployer extends AgoCommandProcessorFactory {
    protected static final String DEPLOY_EJB = "DeployEJB11";

    private boolean m_isFromEAR = false;
    private PvEJBDeployer m_deployer;
    private ArrayList m_excludedBeanRefClasses;
    private ArrayList m_excludedJars;
    private String m_parentName;

    /**
     * Create the deployment parameter validator for the -DeployEJB11 commandline.
     * 
     * @return A new command line validator for the deployment command.
     */
    public AgiProcessor createCommandProcessor() {
        // Each call builds a new deployer and replaces m_deployer. Exclusions and the parent name
        // are copied in only here, so they must be set before this call.
        m_deployer = new PvEJBDeployer();
        m_deployer.setExcludedItems(m_excludedBeanRefClasses, m_excludedJars, m_isFromEAR);
        m_deployer.setParentName(m_parentName);
        return m_deployer;
    }

    /**
     * @return The name by which the command may be invoked on the command-line.
     */
    public String getCommandName() {
        return DEPLOY_EJB;
    }

    /**
     * Main method for command-line.
     * 
     * @param cmdlineArgs
     *            The command-line arguments or options.
     */
    public final static void main(String[] cmdlineArgs) {
        // main uses a bare PvEJBDeployer, so no exclusions or parent name are applied on this
        // path.
        AgoCommandLineProcessor.main(new PvEJBDeployer(), cmdlineArgs);
    }

    /**
     * The lists are kept by reference. They reach a deployer only at the next
     * createCommandProcessor call.
     */
    public void setExcludedItems(ArrayList excludedBeanRefClasses, ArrayList excludedJars, boolean isFromEAR) {
        m_excludedBeanRefClasses = excludedBeanRefClasses;
        m_excludedJars = excludedJars;
        m_isFromEAR = isFromEAR;
    }

    public void setParentName(String parentName) {
        m_parentName = parentName;
    }

}
