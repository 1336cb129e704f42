package com.syrorio.srvtools.deploy;

/**
    This interface is used by <I>Ago</I> App Universal Server deployers
    to interact with target runtime environment.

 */

public interface AgiDeploymentTarget {
    /**
     * Codes returned by getDeployedObjectType for a deployed name. TYPE_UNKNOWN (0) is the answer
     * when the type cannot be established, so a real type must never use 0.
     */
    int TYPE_UNKNOWN = 0; 
    /**
     * Each archive kind needs its own distinct value, because callers tell the kinds apart only by
     * this number. Adding a kind means taking an unused value, not renumbering existing ones,
     * since other code may already hold these values.
     */
    int TYPE_CAR = 1; 
    int TYPE_EJB = 2; 
    int TYPE_WAR = 3; 
    int TYPE_RAR = 4; 
    int TYPE_EAR = 5; 
    int TYPE_JAR = 6; 

    /**
     * Deploys the specified component in the runtime environment.
     *
     * @param name The logical name for this component.
     * @param component The object that will be registered in the target
     * runtime environment to represent the component. The nature of this
     * object is determined by the runtime environment.
     * @param refInfo May be <CODE>null</CODE> or the same type as
     * <CODE>component</CODE>. If not null, then the information contained
     * in this object will overwrite any information both in the 
     * deployment descriptor and the runtime environment.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void deploy(String name, Object component, Object refInfo)
        throws AgoDeploymentException;

    /**
     * Returns the object deployed to the specified name.
     *
     * @param name The logical name for the component.
     *
     * @return The object.
     * @exception AgoDeploymentException Thrown if an error occurs in
     * resolving the deployed object.
     */
     Object getDeployedObject(String name) throws AgoDeploymentException;
     
    /**
     * Gets the type of deployed object with the supplied deployment name.
     * This method enables the selection of the different runtime objects
     * contained in the deployment of a single archive.
     *
     * @param name The value returned from the deployer.
     *
     * @return The object type: TYPE_XXX or TYPE_UNKNOWN if the object type
     * cannot be established.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    int getDeployedObjectType(String name) throws AgoDeploymentException;

    /**
     * Retrieves all deployed objects by a logical name created during 
     * the last deployment step.
     *
     * @param name The logical name for the deployed objects returned
     * from the deployer.
     *
     * @return The objects associated with this logical name.
     * 
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    Object getDeployedObjects(String name) throws AgoDeploymentException;

    /**
     * Retrieves any exceptions that were thrown by the deployment target
     * while performing a deployment/undeployment operation.
     *
     * @return Errors that occurred when doing the (un)deployment.
     */
    Exception getDeploymentException();

    /**
     * Return the name of the target implementation being used.  This name 
     * should correspond to a particular server implementation.
     *
     * @return Name of the target implementation being used.
     */
    String getTarget();

    /**
     * Checks to see whether an object has been registered to a logical
     * name in the runtime environment.
     *
     * @param name The logical name for the object.
     *
     * @return True if an object is deployed to the specified name.
     * @exception AgoDeploymentException Thrown if an error occurs in
     * determining whether the specified object was deployed.
     */
     boolean isDeployed(String name) throws AgoDeploymentException;

    /**
     * Sets the target implementation to use.
     *
     * @param target Name of the target implementation to use. This name 
     * should correspond to a particular server implementation.
     */
    void setTarget(String target);

    /**
     * Unregisters the deployed component in the runtime environment.
     *
     * @param name The logical name for the component.
     */
    void undeploy(String name) throws AgoDeploymentException;
}
