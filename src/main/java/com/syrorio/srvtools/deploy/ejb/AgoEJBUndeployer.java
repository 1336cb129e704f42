/*
 * Removes an EJB module from the server. It first reads the server metadata, rejects objects whose
 * type is not EJBJar, and sets m_ifEJB11 from the deployment version. It then removes the deployed
 * object and its server jars.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.ear.AgoEARDeployer;

public class AgoEJBUndeployer extends AgoEJBDeployer
{
	/**
	 * Build a EJB undeployer with a message handler
	 */
	public AgoEJBUndeployer(AgiMessageDisplay display,
						  AgiDeployer parentDeployer)
	{
		super(display, parentDeployer);
	}

	public void undeploy() throws AgoDeploymentException
	{
		checkInit(false);

		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage("Entering undeploy()");

		try
		{
			/*
			1) retrieve the metadata on the server
			2) detect if a EJB11 is on server
			3) undeploy self
			4) delete all EJB data JARs
			*/

			String version;
			// When no metadata is found, version detection is skipped and m_ifEJB11 keeps its
			// current value before removal proceeds.
			MetaData meta = retrieveMetaData();
			if (meta != null)
			{
				String type = meta.getType();
				if (!"EJBJar".equals(type))
				{
					System.out.println("The object on server that you are trying to overwrite is not a EJB!\nStop.");
					// This exception is caught below and wrapped in AgoDeploymentException, so the
					// caller sees a deployment failure.
					throw new IllegalStateException();
				}

				version = DeploymentVersion.getDeploymentVersion(meta);
				if ("40EJB".equals(version))
					m_ifEJB11 = false;
				else if ("40EJB11".equals(version))
				{
					m_ifEJB11 = true;
					System.out.println("Trying to undeploy an EJB11...");
				}
				else
				{
					// For versions other than "40EJB" and "40EJB11", a standalone module reads
					// EJBContainerVersion from EJBInfo/EJBRuntimeInfo. It defaults to 1, meaning
					// EJB11, so any other value clears the flag. Inside an EAR, the parent's
					// ifParentEAR12 decides.
					System.out.println("The EJB was deployed to 3.7 or 4.0 beta server. Trying to undeploy it from 4.0 server.");

					if (standalone())
					{
						m_ifEJB11 = true;
						MetaData meta2 = meta.findChild("EJBInfo",null,null);
						if (meta2 != null)
						{
							meta2 = meta2.findChild("EJBRuntimeInfo",null,null);
							if (meta2 !=null)
							{
								int containerVersion = meta2.getIntValue("EJBContainerVersion",1);
								if (containerVersion != 1)
									m_ifEJB11 = false;
							}
						}
					}
					else
					{
						// This cast requires the parent deployer to be an AgoEARDeployer whenever
						// the module is not standalone.
						AgoEARDeployer parent = (AgoEARDeployer)getParentDeployer();
						if (parent.ifParentEAR12())
							m_ifEJB11 = true;
						else
							m_ifEJB11 = false;
					}
				}
			}

			removeServerDeployedObject();
			removeServerJars(meta);
		}
		catch (AgoDeploymentException ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new AgoDeploymentException(ex);
		}

		if (deployDebug(AgiDeployInfo.VERBOSE_LOW))
			displayMessage("Done in undeploy()");
	} // end of undeploy()
}
