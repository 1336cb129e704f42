/*
 * Builds PvWARDeployer processors for the DeployWAR command, mirroring the CAR deployer factory.
 * Exclusion lists and a parent name set on the factory are handed to each processor that
 * createCommandProcessor creates, while main runs a processor that has none of these settings.
 */
package com.syrorio.des.impl.deploy;

import com.syrorio.des.cmd.AgiProcessor;
import com.syrorio.des.cmd.AgoCommandLineProcessor;
import com.syrorio.des.cmd.AgoCommandProcessorFactory;

import java.util.ArrayList;

/**
 * Class which wraps the PvWARDeployer in a AgoCommandProcessorFactory
 */
public class AgWARDeployer extends AgoCommandProcessorFactory
{
    protected static final String DEPLOY_WAR = "DeployWAR";
    // list of bean refs classes the must not be added automatically
    private ArrayList m_excludedBeanRefClasses ;

    // list of jars that must not be added automatically
    private ArrayList m_excludedJars ;

    // the parent name
    private String m_parentName ;

    //************************************************************************
    // PUBLIC
    //************************************************************************

    public AgiProcessor createCommandProcessor()
    {
        PvWARDeployer cmdProcessor = new PvWARDeployer() ;
        // Both settings are passed as they stand, so if neither setter has run the processor is
        // given null lists and a null parent name.
        cmdProcessor.setExcludedItems(m_excludedBeanRefClasses, m_excludedJars) ;
        cmdProcessor.setParentName(m_parentName) ;
        return cmdProcessor ;
    }
    //========================================================================

    public String getCommandName()
    {
        return DEPLOY_WAR ;
    }
    //========================================================================

    /**
     * Main command line entry point.
     */
    public static final void main(String[] cmdlineArgs)
    {
        // The exclusions and parent name held by the factory play no part on this path.
        AgoCommandLineProcessor.main(new PvWARDeployer(), cmdlineArgs);
    }
    //========================================================================

    public void setExcludedItems(ArrayList excludedBeanRefClasses,
                                 ArrayList excludedJars)
    {
        // Only the references are stored, so one list object set here is shared by every processor
        // created afterwards.
        m_excludedBeanRefClasses = excludedBeanRefClasses ;
        m_excludedJars = excludedJars ;
    }
    //========================================================================

    void setParentName(String parentName)
    {
        m_parentName = parentName ;
    }
}
