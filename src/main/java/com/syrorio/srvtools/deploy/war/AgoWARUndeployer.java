/*
 * Removes a deployed WAR from the server using helpers inherited from AgoWARDeployer. undeploy
 * checks the type of any stored metadata before removing anything, then removes the deployed
 * object and its jars; every failure leaves as an AgoDeploymentException.
 */
package com.syrorio.srvtools.deploy.war;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaData;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

public class AgoWARUndeployer extends AgoWARDeployer
{
	public AgoWARUndeployer( final AgiMessageDisplay display, final AgiDeployer parentDeployer )
	{
		super( display, parentDeployer );
	}

	public void undeploy( ) throws AgoDeploymentException
	{
		checkInit( false );
		if( deployDebug(AgiDeployInfo.VERBOSE_LOW) )
		{
			displayMessage( "Entering undeploy()" );
		}
		try
		{
			MetaData meta = retrieveMetaData();

			if ( meta !=null)
			{
				String type = meta.getType();
				if (!("WarFile".equals(type)))
				{
					System.out.println(new StringBuffer("The object on server that you are trying to overwrite is not a WAR!\nStop.").toString());
					// A non-WAR object stops the run before any removal; the IllegalStateException
					// is caught below and wrapped in an AgoDeploymentException.
					throw new IllegalStateException();
				}
				else
				{
					String version = DeploymentVersion.getDeploymentVersion(meta);
					// A version other than 40EAR only prints a notice, and removal still goes
					// ahead.
					if (! ("40EAR".equals(version)))
					{
						if ("40EAR12".equals(version))
						{
							System.out.println(new StringBuffer("Trying to undeploy a WAR inside EAR12...").toString());
						}
						else
						{
							System.out.println(new StringBuffer("The WAR was deployed to 3.7 or 4.0 beta server. Trying to undeploy from 4.0 server.").toString());
						}
					}
				}
			}

			// Remove deployed object from server.
			removeServerDeployedObject();
            // This runs even when no metadata was found, so meta can be null here.
            removeServerJars(meta);
		}
		catch( AgoDeploymentException ex )
		{
			ex.printStackTrace();
			// Rethrown unchanged so that it is not wrapped a second time by the handler below.
			throw ex;
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			throw new AgoDeploymentException( ex );
		}


		if( deployDebug(AgiDeployInfo.VERBOSE_LOW) )
		{
			displayMessage( "Done in undeploy()" );
		}
	}
}
