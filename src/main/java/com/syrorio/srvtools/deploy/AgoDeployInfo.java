package com.syrorio.srvtools.deploy;

import java.io.File;

import org.jdom.Document;

/**
    Holds the info needed by <I>Ago</I> Deployers for doing the actual
    deployment.

 */
public class AgoDeployInfo implements AgiDeployInfo {
    private AgiDeploymentTarget m_deploymentTarget;
    private File m_deploymentArchive;
    private File m_altDDFile;
    /**
     * Set only by the constructors that take a plan Document. Instances built from a plan File
     * always report null here.
     */
    private String m_relativePath;
    /**
     * Set only by the constructors that take a plan File. Instances built from a plan Document
     * always report null for the plan file.
     */
    private File m_dpFile;
    private Document m_dpDocument;
    private String m_userClasspath;
    private int m_verboseLevel;
    /**
     * These defaults never survive construction, because every constructor assigns all three
     * flags.
     */
    private boolean m_overwriteDeployment = false;
    private boolean m_skipEJBValidation = false;
    private boolean m_skipXMLValidation = false;

    public AgoDeployInfo(AgiDeploymentTarget deploymentTarget,
                         File deploymentArchive,
                         File dpFile,
                         File altDDFile,
                         String userClasspath,
                         int verboseLevel,
                         boolean overwriteDeployment,
                         boolean skipXMLValidation) {
        // Delegates with skipEJBValidation false, so callers of this shorter form always get EJB
        // validation.
        this(deploymentTarget, deploymentArchive, dpFile, altDDFile, userClasspath,
             verboseLevel, overwriteDeployment, skipXMLValidation, false);
    }

    /**
     * Creates a new deployer info object using the members supplied.
     *
     * @param deploymentTarget The deployment target used for deployment.
     * @param deploymentArchive Java <CODE>File</CODE> containing the name
     * of the archive used for the deployment.
     * @param dpFile The file where the deployment plan is located. May
     * be <CODE>null</CODE>.
     * @param altDDFile The alternate deployment descriptor file to use
     * instead of the default descriptor file in the archive. May
     * be <CODE>null</CODE>.
     * @param userClasspath The classpath setting for composing the overall
     * classpath settings.
     * @param verboseLevel The verbose level to use.
     * @param overwriteDeployment Tells the deployment system whether or not
     * the application being deployed should overwrite an existing deployment
     * of the same logical name.
     * @param skipXMLValidation Tells the deployment system whether or not
     * the XML DD should be checked against their schemas or not.
     * @param skipEJBValidation Whether the EJBs should be verified against the EJB spec 1.1 requirements.
     *
     * @exception IllegalArgumentException Thrown if <CODE>null</CODE>
     * values are passed in where not allowed.
     */
    public AgoDeployInfo(AgiDeploymentTarget deploymentTarget,
                         File deploymentArchive,
                         File dpFile,
                         File altDDFile,
                         String userClasspath,
                         int verboseLevel,
                         boolean overwriteDeployment,
                         boolean skipXMLValidation,
                         boolean skipEJBValidation) {
        // Only the target and the archive are mandatory. The getters for these two may therefore
        // assume non-null.
        if (deploymentTarget == null) {
            throw new IllegalArgumentException(DeployResources.getString(DeployResources.ERROR_NULL_DEPLOYMENT_TARGET));
        }

        if (deploymentArchive == null) {
            throw new IllegalArgumentException(DeployResources.getString(DeployResources.ERROR_NULL_DEPLOYMENT_ARCHIVE));
        }

        // The remaining arguments are stored unchecked. A null plan file, alternate descriptor or
        // user classpath is kept as null. The verbose level is not checked against the VERBOSE_
        // constants.
        m_deploymentTarget = deploymentTarget;
        m_deploymentArchive = deploymentArchive;
        m_dpFile = dpFile;
        m_altDDFile = altDDFile;
        m_userClasspath = userClasspath;
        m_verboseLevel = verboseLevel;
        m_overwriteDeployment = overwriteDeployment;
        m_skipXMLValidation = skipXMLValidation;
        m_skipEJBValidation = skipEJBValidation;
    }


    public AgoDeployInfo(AgiDeploymentTarget deploymentTarget,
                         File deploymentArchive,
                         String relativePath,
                         Document deploymentPlanDocument,
                         File altDDFile,
                         String userClasspath,
                         int verboseLevel,
                         boolean overwriteDeployment,
                         boolean skipXMLValidation) {
        // Like the file-based short form, this one fixes skipEJBValidation to false.
        this(deploymentTarget, deploymentArchive, relativePath, deploymentPlanDocument, altDDFile, userClasspath,
             verboseLevel, overwriteDeployment, skipXMLValidation, false);
    }

    /**
     * Creates a new deployer info object using the members supplied.
     * This constructor is used by the deployment plan prarser to alter
     * the relative paths files using the deployment plan as its base.
     *
     * @param deploymentTarget The deployment target used for deployment.
     * @param deploymentArchive Java <CODE>File</CODE> containing the name
     * of the archive used for the deployment.
     * @param relativePath May be <CODE>null</CODE> or a relative
     * path of a symbolic instance of the raw directory that contains the 
     * uncompresed jar files content.
     * @param deploymentPlanDocument The JDOM <CODE>Document</CODE>
     * representing the deployment plan used for this deployment. May
     * be <CODE>null</CODE>.
     * @param altDDFile The alternate deployment descriptor file to use
     * instead of the default descriptor file in the archive. May
     * be <CODE>null</CODE>.
     * @param userClasspath The classpath setting for composing the overall
     * classpath settings.
     * @param verboseLevel The verbose level to use.
     * @param overwriteDeployment Tells the deployment system whether or not
     * the application being deployed should overwrite an existing deployment
     * of the same logical name.
     * @param skipXMLValidation Tells the deployment system whether or not
     * the XML DD should be checked against their schemas or not.
     * @param skipEJBValidation Whether the EJBs should be verified against the EJB spec 1.1 requirements.
     * 
     * @exception IllegalArgumentException Thrown if <CODE>null</CODE>
     * values are passed in where not allowed.
     */
    public AgoDeployInfo(AgiDeploymentTarget deploymentTarget,
                         File deploymentArchive,
                         String relativePath,
                         Document deploymentPlanDocument,
                         File altDDFile,
                         String userClasspath,
                         int verboseLevel,
                         boolean overwriteDeployment,
                         boolean skipXMLValidation,
                         boolean skipEJBValidation) { 
        // The same two arguments are mandatory here as in the file-based constructor. This
        // exception carries no message, while the other constructor uses a resource string.
        if ((deploymentTarget == null) || (deploymentArchive == null)) {
            throw new IllegalArgumentException();
        }

        // relativePath and the plan document may be null. The plan file is never set on this path,
        // so getDeploymentPlanFile returns null.
        m_deploymentTarget = deploymentTarget;
        m_deploymentArchive = deploymentArchive;
        m_relativePath = relativePath;
        m_dpDocument = deploymentPlanDocument;
        m_altDDFile = altDDFile;
        m_userClasspath = userClasspath;
        m_verboseLevel = verboseLevel;
        m_overwriteDeployment = overwriteDeployment;
        m_skipXMLValidation = skipXMLValidation;
        m_skipEJBValidation = skipEJBValidation;
    }

    /**
     * Returns the alternate deployment descriptor file to use instead of
     * the ejb-jar.xml when doing the deployment.
     *
     * @return The alternate descriptor file to use or <CODE>null</CODE>.
     */
    public File getAltDeploymentDescriptor() {
        // Null when no alternate descriptor was passed to the constructor.
        return m_altDDFile;
    }
    /**
     * Returns the archive used for the deployment.
     *
     * @return Java <CODE>File</CODE> containing the name of the archive.
     */
    public File getDeploymentArchive() {
        // Never null, because both constructors reject a null archive.
        return m_deploymentArchive;
    }

    /**
     * Return a JDOM <CODE>Document</CODE> representing the deployment
     * plan for this deployment.
     *
     * @return JDOM <CODE>Document</CODE> representing this deployment
     * plan. May return <CODE>null</CODE> if this wans't a deployment
     * plan deployment.
     */
    public Document getDeploymentPlanDocument() {
        // Always null for instances built with a plan File, and null when a null document was
        // passed.
        return m_dpDocument;
    }

    /**
     * Returns the file where the deployment plan is located.
     *
     * @return The <CODE>File</CODE> object referencing the deployment
     * plan. May return <CODE>null</CODE> if this wans't a deployment
     * plan deployment.
     */
    public File getDeploymentPlanFile() {
        // Always null for instances built with a plan Document.
        return m_dpFile;
    }

    /**
     * Returns the deployment target used for deployment.
     *
     * @return <I>Ago</I> App Universal Server deployment target.
     */
    public AgiDeploymentTarget getDeploymentTarget() {
        // Never null, because both constructors reject a null target.
        return m_deploymentTarget;
    }

    /**
     * Returns the directory that contains a symbolic relative of the 
     * file used in the raw deployment consisting of uncompresed jar files.
     *
     * @return The relative path to the location of the uncompressed jar files.
     */
    public String getRelativePath() { 
        // Always null for instances built with a plan File.
        return m_relativePath;
    }

    /**
     * Returns the classpath setting for composing the overall classpath
     * settings.
     *
     * @return The classpath setting.
     */
    public String getUserClasspath() {
        // May be null. The constructor does not check it.
        return m_userClasspath;
    }

    /**
     * Returns the verbose level to use.
     *
     * @return The verbose level.
     */
    public int getVerboseLevel() {
        // Returned exactly as given to the constructor. It may lie outside the VERBOSE_ range.
        return m_verboseLevel;
    }

    /**
     * Returns a value which tells the deployment system whether or not
     * the application being deployed should overwrite an existing deployment
     * of the same logical name.
     */
    public boolean overwriteDeployment() {
        return m_overwriteDeployment;
    }

    /**
     * Returns whether the EJBs should be verified against the EJB spec 1.1 requirements.
     */
    public boolean skipEJBValidation() {
        return m_skipEJBValidation;
    }

    /**
     * Returns whether validation during the parsing stage should validate against a DTD
     * or not
     *
     * @return <B><I>true</I></B> if it validates against a DTD otherwise a schema document
     * is used
     */
    public boolean skipXMLValidation() {
        return m_skipXMLValidation;
    }
}
