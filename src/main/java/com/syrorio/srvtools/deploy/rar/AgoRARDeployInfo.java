/*
 * Carries the inputs for one RAR deployment, adding a resource adapter name and an extract
 * directory to the settings the base class stores.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.File;

import org.jdom.Document;

/**
 * RAR specific implementation of AgoDeployInfo. Additionally stores the
 * resource adapter name and the extract directory.
 * 
 */
public class AgoRARDeployInfo extends AgoDeployInfo {

    private String m_resourceAdapterName;
    private File   m_extractDirectory;

    /**
     * Only this constructor sets the two RAR fields; both are stored as given, with no null check.
     */
    public AgoRARDeployInfo(AgiDeploymentTarget target,
            File deploymentArchive, File dpFile, File altDDFile,
            String userClasspath, int verboseLevel,
            boolean overwriteDeployment, boolean skipXMLValidation,
            String resourceAdapterName, File extractDirectory)
            throws AgoDeploymentException {
        super(target, deploymentArchive, dpFile, altDDFile,
                userClasspath, verboseLevel, overwriteDeployment,
                skipXMLValidation);
        m_resourceAdapterName = resourceAdapterName;
        m_extractDirectory = extractDirectory;

    }

    /**
     * Builds from an already parsed deployment plan document and a relative path; the adapter name
     * and extract directory stay null, so both getters return null for objects made this way.
     */
    public AgoRARDeployInfo(AgiDeploymentTarget target,
            File deploymentArchive, String relativePath, Document dpDoc,
            File ddFile, String userClasspathFiles, int verboseLevel,
            boolean overwriteDeployment, boolean skipXMLValidation)

    throws AgoDeploymentException {
        super(target, deploymentArchive, relativePath, dpDoc, ddFile,
                userClasspathFiles, verboseLevel, overwriteDeployment,
                skipXMLValidation);
    }

    /**
     * @return the folder where the contents of the archive are extracted.
     */
    public File getExtractDirectory() {

        return m_extractDirectory;
    }

    /**
     * Returns the resource adapter name
     */
    public String getResourceAdapterName() {
        // Returned exactly as passed to the first constructor, without checks or trimming.
        return m_resourceAdapterName;
    }

}
