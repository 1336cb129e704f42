package com.syrorio.srvtools.deploy;

/**
 * Implementation of the AgiUndeployInfo interface.
 */
public class AgoUndeployInfo
    implements AgiUndeployInfo {
    /**
     * Holds the arguments for one undeploy. Target and name are never null once constructed.
     */
    private AgiDeploymentTarget m_target;
    private String m_deploymentName;
    private int m_verboseLevel;
    private boolean m_forceUndeploy = false;

    /**
     *  The constructor for this class.
     *
     *  @param target The deployment target.
     *  @param deploymentName The name of the resource at the deployment target
     *  @param verboseLevel the level of output produced during the undeployment
     *  @param forceUndeploy if false only undeploy relavent objects
     *  @throws AgoDeploymentException if target or deploymentName is null
     */
    public AgoUndeployInfo(AgiDeploymentTarget target,
                    String deploymentName,
                    int verboseLevel,
                    boolean forceUndeploy)
        throws AgoDeploymentException {
        // The name is checked only for null, so an empty name is accepted. Any verbose level is
        // accepted unchecked.
        if (target == null)
            throw new AgoDeploymentException(DeployResources.getString(DeployResources.ERROR_NULL_UNDEPLOYMENT_TARGET));

        if (deploymentName == null)
            throw new AgoDeploymentException(DeployResources.getString(DeployResources.UNDEPLOYMENT_NAME_UNSPECIFIED));

        m_target = target;
        m_verboseLevel = verboseLevel;
        m_forceUndeploy = forceUndeploy;
        m_deploymentName = deploymentName;
    }

    /**
     *  Return true if the force flag is on.
     */
    public boolean forceUndeploy() {
        return m_forceUndeploy;
    }

    /**
     *  Returns the location of the deployed resource on the deployment
     *  target that is to be undeployed.
     */
    public String getDeploymentName() {
        return m_deploymentName;
    }

    /**
     *  Returns the AgiDeploymentTarget object that is the current undeployment
     *  target.
     */
    public AgiDeploymentTarget getDeploymentTarget() {
        return m_target;
    }

    /**
     *  Returns the verbose level under which this application
     *  is undeploying.
     */
    public int getVerboseLevel() {
        return m_verboseLevel;
    }
}
