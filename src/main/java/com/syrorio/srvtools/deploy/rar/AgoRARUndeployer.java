/*
 * Removes a deployed RAR from its deployment target. undeploy fetches the MetaData stored at the
 * RAR's deployment location, removes the RAR object itself, and then passes the JAR names listed
 * under the ResourceAdapterJARs property to undeployJars. The target, the undeploy options and the
 * display and error helpers come from the AgoRARDeployer base class, and RARUndeployer calls init
 * with an AgoUndeployInfo before calling undeploy.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

public class AgoRARUndeployer extends AgoRARDeployer
{
    public AgoRARUndeployer(AgiMessageDisplay deployerRuntimeMsgDisplay, AgiDeployer parentDeployer)
    {
        super(deployerRuntimeMsgDisplay, parentDeployer);
    }

    public void undeploy() throws AgoDeploymentException
    {
        if(deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage("Beginning deployment removal for RAR " + getDisplayName());
        }

        String deployedObjectLocation = getDeploymentObjectLocation();

        if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage("Undeploying RAR " + getDisplayName() + " at " + deployedObjectLocation);
        }
        
        //get which JARs to undeploy
        MetaData deployMeta = (MetaData)m_deploymentTarget.getDeployedObject(deployedObjectLocation);

        // With no MetaData, neither the RAR nor its JARs are removed and the method returns
        // normally; the error is shown only when verbosity reaches VERBOSE_LOW.
        if(deployMeta == null)
        {
            if(deployDebug(AgiDeployInfo.VERBOSE_LOW))
            {
                displayError("RAR " + getDisplayName() + 
                    " deployment MetaData returned from the target is null.");
            }

            return;
        }

        if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage("Deployment MetaData for RAR " + getDisplayName() + " is ");
            deployMeta.DEBUGDump();
        }

        //undeploy the rar resource    
        try
        {
            m_deploymentTarget.undeploy(deployedObjectLocation);
        }
        catch (Exception e)
        {
            // A failure here goes to processUndeploymentException with the force flag; if that
            // call does not throw, the JARs are still removed.
            processUndeploymentException(e, m_undeployInfo.forceUndeploy());
        }        

        // If the property is absent this is null, which undeployJars treats as having no JARs.
        String[] jars = (String[])deployMeta.getProperty("ResourceAdapterJARs");

        if(deployDebug(AgiDeployInfo.VERBOSE_MEDIUM))
        {
            displayMessage("Undeploying JARs for RAR " + getDisplayName());
        }
        else if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
        {
            displayMessage("Undeploying JARs for RAR " + getDisplayName() + ":");
        }

        undeployJars(jars, m_undeployInfo.forceUndeploy());
        
        if(deployDebug(AgiDeployInfo.VERBOSE_LOW))
        {
            displayMessage("Finished deployment removal for RAR " + getDisplayName());
        }
    }    

    /**
     * Each name is appended directly to getJarsPath() to form its location on the target. A
     * failure on one JAR goes to processUndeploymentException, and unless that call throws, the
     * loop goes on to the next JAR. A null array removes nothing.
     */
    void undeployJars(String[] jars, boolean ignoreErrors) throws AgoDeploymentException
    {
        if(jars == null)
        {
            return;
        }
        
        for(int i=0; i<jars.length; i++)
        {
            try
            {
                String jarLocation = getJarsPath() + jars[i];
                
                if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                {
                    displayMessage("Undeploying JAR at " + jarLocation + " for RAR " + getDisplayName());
                }
                
                m_deploymentTarget.undeploy(jarLocation);
            }
            catch (Exception e)
            {
                processUndeploymentException(e, ignoreErrors);
            }
        }
    }
}
