/*
 * Removes a deployed CAR from its target in two steps: it looks up the CAR metadata object and
 * removes it, then removes the client jar whose name that metadata recorded. Both locations are
 * built from fixed prefixes plus the deployment name or jar name, and the target and undeploy info
 * fields come from the inherited deployer.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;

public class AgoCARUndeployer extends AgoCARDeployer {

    public AgoCARUndeployer(AgiMessageDisplay display, AgiDeployer parent) {
        super(display, parent);
    }

    public void init(AgoUndeployInfo undeployInfo) throws AgoDeploymentException {
        super.init(undeployInfo);
    }

    public void undeploy() throws AgoDeploymentException {
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("undeploy(): Entering");
        String strLoc = new StringBuffer().append("SilverStream/Objectstore/Jars/").append(m_undeployInfo.getDeploymentName()).toString();
        // The metadata is fetched before anything is removed because the jar name is read from it
        // afterwards; if the server returns none, neither object is undeployed.
        MetaData deployMeta = (MetaData)m_deploymentTarget.getDeployedObject(strLoc);
        if (deployMeta == null) {
            if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
                displayMessage("undeploy(): CAR MetaData returned from server is null.");
            return;
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            deployMeta.DEBUGDump();
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("undeploy(): Undeploying CAR MetaData");
        try {
            m_deploymentTarget.undeploy(strLoc);
        }
        catch (Exception e) {
            // How a failure here is handled depends on the undeploy info's force flag, while the
            // jar step below always passes true.
            processUndeploymentException(e, m_undeployInfo.forceUndeploy());
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            displayMessage("undeploy(): Undeploying CAR JAR");
        String strJar = deployMeta.getStringValue("ClientJarName", null);
        if (strJar != null) {
            // For example, a ClientJarName of client.jar gives the Classes/Jars location ending in
            // client.jar.
            strLoc = new StringBuffer().append("SilverStream/Classes/Jars/").append(strJar).toString();
            try {
                m_deploymentTarget.undeploy(strLoc);
            }
            catch (Exception e) {
                processUndeploymentException(e, true);
            }
        } else {
            displayMessage("undeploy(): cannot undeploy CAR JAR");
        }
    }
}
