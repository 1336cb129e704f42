package com.syrorio.srvtools.deploy;

/**
    This is an interface used by <I>Ago</I> Undeployers to get the info needed
    for doing the actual undeployment.

 */
public interface AgiUndeployInfo {
    /**
     * Same names and values as the constants in AgiDeployInfo. Keep the two in step so a verbose
     * level means the same thing for deploy and undeploy.
     */
    int VERBOSE_OFF    = 0; 
    int VERBOSE_LOW    = 1; 
    int VERBOSE_MEDIUM = 2; 
    int VERBOSE_HIGH = 3; 
    // DEBUGGING ONLY
    int VERBOSE_DEBUG = 99; 


    /**
     * Returns a <CODE>true</CODE> value if the deployer should force the
     * undeployment even if one or more errors occur. This allows you to
     * continue to undeploy an application even if there are problems as a
     * last resort.
     */
    boolean forceUndeploy();

    /**
     * Returns the name of the deployment that needs to be undeployed.
     *
     * @return String representing the unique name of the deployment that
     * needs to be undeployed.
     */
    String getDeploymentName();

    /**
     * Returns the deployment target used for undeployment.
     *
     * @return <I>Ago</I> App Universal Server deployment target.
     */
    AgiDeploymentTarget getDeploymentTarget();

    /**
     * Returns the verbose level to use.
     *
     * @return The verbose level.
     */
    int getVerboseLevel();
}
