package com.syrorio.srvtools.deploy;

import java.util.List;
import java.util.Map;

/**
    Implementations of this interface are used by <I>Ago</I> App Universal
    Server deployment tool as base deployment mechanism.

*/

public interface AgiDeployer {

    /**
     * This method can used by object creators who need to do specific
     * cleanup operations, like removing temporary files, after deployment is
     * finsished.
     */
    void cleanup();

    /**
     * This method generates/creates any XML files that will be needed
     * at deployment and other files like source fles for stubs and skeletons that will
     * be compiled.
     *
     * @exception AgoDeploymentException Thrown when an error occurs when
     * creating files.
     */
    void codegen() throws AgoDeploymentException;


    /**
     * This method compiles files that will need to be compiled before
     * deployment occurs.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void compile() throws AgoDeploymentException;

    /**
     * This method creates any objects that will be needed for deployment.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void createDeploymentObjects() throws AgoDeploymentException;

    /**
     * This method does the actual deployment. It may make calls to other
     * methods that this interfcase defines.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void deploy() throws AgoDeploymentException;

    /*
     * Returns the classpath to be used for deployment.
     *
     * @return Classpath as String.
     */
    String getClasspath() throws AgoDeploymentException;

    /**
     * This method returns the name of the client jar file.
     *
     * @return The name of the client jar file for this deployer, or
     * <CODE>null</CODE> if it doesn't have one.
     */
    String getClientJarName();

    /**
     * This method returns this deployer's deployment info.
     * This deployment info contains the deployemnt archive, the deployment
     * plan, and deployment target info, as well as other info needed
     * depending on the deployer.
     *
     * @return This deployer's deployment info.
     */
    AgiDeployInfo getDeployInfo();

    /**
     * This method returns the name of this deployer's deployed object.
     *
     * @return The name of this deployer's deployed object.
     */
    String getDeployedName();

    /**
     * This method returns a flag to denote the type of this deployer's deployed object.
     *
     * @return This deployer's deployed type.
     */
    int getDeployerType();

    /**
     * This method returns a list of EJB references needing resolving. <BR>
     * This is valid for deployments objects that have EJB references.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    List getEJBReferences() throws AgoDeploymentException;
    
    /**
     * This method returns the name of this object.
     * This is used for debugging.
     */
    String getName();
    
    /**
     * This method should be used to initialize deployers after construction
     * and before providing them to the deployment manager.
     *
     * @param deployInfo Deployment info for this deployer.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void init(AgiDeployInfo deployInfo) throws AgoDeploymentException;
    
    /**
     * This method should be used to initialize deployers after construction
     * and before providing them to the undeploy manager.
     *
     * @param undeployInfo Undeploy info for this undeployer.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void init(AgiUndeployInfo undeployInfo) throws AgoDeploymentException;
    
     /**
     * This method resolves any references that this deployer may use.
     *
     * @param ejbRefs The list of EJB references.
     * @param refMapping A map containing mappings of references.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void resolve(List ejbRefs, Map refMapping) throws AgoDeploymentException;
    
    /**
     * This method changes the class loader used for deployment.
     *
     * @param classloader The class loader to use.
     */
    void setClassLoader(ClassLoader classloader);

    /**
     * This method changes the classpath used for deployment.
     *
     * @param classpath Classpath as String.
     */
    void setClasspath(String classpath);

    /**
     * This method does the actual undeployment. 
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void undeploy() throws AgoDeploymentException;

    /**
     * This method does validation of the current deployment.
     *
     * @exception AgoDeploymentException Thrown when an error occurs.
     */
    void validate() throws AgoDeploymentException;
}
