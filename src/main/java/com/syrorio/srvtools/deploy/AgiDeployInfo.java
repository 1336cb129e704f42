package com.syrorio.srvtools.deploy;

import java.io.File;

import org.jdom.Document;

/**
    This is an interface used by <I>Ago</I> Deployers to get the info needed
    for doing the actual deployment.

 */
public interface AgiDeployInfo {
    /**
     * Levels are plain ints ordered from 0 to 3, so a caller can compare them numerically.
     * VERBOSE_DEBUG is 99, above every other level. AgiUndeployInfo declares its own constants
     * with the same names. Keep both sets equal so one level value means the same thing to a
     * deployer and an undeployer.
     */
    int VERBOSE_OFF    = 0; 
    int VERBOSE_LOW    = 1; 
    int VERBOSE_MEDIUM = 2; 
    int VERBOSE_HIGH = 3; 
    // DEBUGGING ONLY
    int VERBOSE_DEBUG = 99; 


    /**
     * Returns the alternate deployment descriptor file to use instead of
     * the ejb-jar.xml when doing the deployment.
     *
     * @return The alternate descriptor file to use or <CODE>null</CODE>.
     */
    File getAltDeploymentDescriptor();

    /**
     * Returns the archive used for the deployment.
     *
     * @return Java <CODE>File</CODE> containing the name of the archive.
     */
    File getDeploymentArchive();

    /**
     * Return a JDOM <CODE>Document</CODE> representing the deployment
     * plan for this deployment.
     *
     * @return JDOM <CODE>Document</CODE> representing this deployment
     * plan. May return <CODE>null</CODE> if this wasn't a deployment
     * plan deployment.
     */
    Document getDeploymentPlanDocument();

    /**
     * Returns the file where the deployment plan is located.
     *
     * @return The <CODE>File</CODE> object referencing the deployment
     * plan. May return <CODE>null</CODE> if this wasn't a deployment
     * plan deployment.
     */
    File getDeploymentPlanFile();

    /**
     * Returns the deployment target used for deployment.
     *
     * @return <I>Ago</I> App Universal Server deployment target.
     */
    AgiDeploymentTarget getDeploymentTarget();

    /**
     * Returns the directory that contains a symbolic relative of the 
     * file used in the raw deployment consisting of uncompresed jar files.
     *
     * @return The relative path to the location of the uncompressed jar files.
     */
    String getRelativePath();

    /**
     * Returns the classpath setting for composing the overall classpath
     * settings.
     *
     * @return The classpath setting from the user.
     */
    String getUserClasspath();

    /**
     * Returns the verbose level to use.
     *
     * @return The verbose level.
     */
    int getVerboseLevel();

    /**
     * Returns a value which tells the deployment system whether or not
     * the application being deployed should overwrite an existing deployment
     * of the same logical name.
     */
    boolean overwriteDeployment();


    /**
     * Returns whether the EJBs should be verified against the EJB spec 1.1 requirements.
     */
    boolean skipEJBValidation();

    /**
     * Returns whether validation during the parsing stage should validate against a DTD
     * or not
     *
     * @return <B><I>true</I></B> if it validates against a DTD otherwise a schema document
     * is used
     */
    boolean skipXMLValidation();
}
