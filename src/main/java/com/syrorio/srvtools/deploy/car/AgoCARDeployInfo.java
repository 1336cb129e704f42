/*
 * Carries the settings for one CAR deployment, passing every constructor argument unchanged to the
 * inherited deployment info and adding only an alternate location string. The two constructors
 * differ in whether the deployment plan arrives as a file or as an already parsed document with a
 * relative path.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployInfo;

import java.io.File;

import org.jdom.Document;

public class AgoCARDeployInfo extends AgoDeployInfo {

    /**
     * Stays null until setAltLocation is called; the command-line deployer fills it from the d
     * option, which may itself be absent.
     */
    private String m_altlocation;

    public AgoCARDeployInfo(AgiDeploymentTarget target, File deploymentArchive, File dpFile, File altDDFile, String userClasspath, int verboseLevel, boolean overwriteDeployment, boolean skipXMLValidation) {
        super(target, deploymentArchive, dpFile, altDDFile, userClasspath, verboseLevel, overwriteDeployment, skipXMLValidation);
    }

    public AgoCARDeployInfo(AgiDeploymentTarget target, File deploymentArchive, String relativePath, Document dpDocument, File altDDFile, String userClasspath, int verboseLevel, boolean overwriteDeployment, boolean skipXMLValidation) {
        super(target, deploymentArchive, relativePath, dpDocument, altDDFile, userClasspath, verboseLevel, overwriteDeployment, skipXMLValidation);
    }

    public String getAltLocation() {
        return m_altlocation;
    }

    public void setAltLocation(String altLoc) {
        m_altlocation = altLoc;
    }

    public String toString() {
        return new StringBuffer().append("AgoCARDeployInfo: ").append(getDeploymentTarget().getTarget()).toString();
    }
}
