/*
 * Removes a deployed EAR from a deployment target in stages. undeploy reads the EAR's metadata,
 * checks that its type is EarFile and decides whether the EAR uses the EAR12 layout. It then
 * removes the EAR metadata, each WAR, CAR, EJB and RAR module through a matching child undeployer,
 * each utility jar, and finally the per-EAR folders under the jar-objects and jars paths. When no
 * metadata is found, removeFiles clears whatever a partial deployment left in those folders. The
 * inherited fields m_ifEAR12 and m_ifAlreadySetupVersion, together with m_moduleFolderName, are
 * set during the module pass, and they change what getName returns and so which folder paths are
 * built afterwards.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.rt.util.DeploymentVersion;
import com.syrorio.rt.util.MetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;
import com.syrorio.srvtools.deploy.car.AgoCARUndeployer;
import com.syrorio.srvtools.deploy.ejb.AgoEJBUndeployer;
import com.syrorio.srvtools.deploy.rar.AgoRARUndeployer;
import com.syrorio.srvtools.deploy.war.AgoWARUndeployer;

import java.util.Enumeration;

public class AgoEARUndeployer extends AgoEARDeployer{

	/**
	 * The first path segment of a module name, taken from the first module whose name contains a
	 * slash; it stays null until such a module is seen.
	 */
	private String m_moduleFolderName;

	public AgoEARUndeployer(AgiMessageDisplay messageDisplay){
		super(messageDisplay);
	}

	/**
	 * With the EAR12 layout the name is empty, so a path built as prefix + getName() + "/" becomes
	 * prefix + "/". Otherwise the folder found during undeploy wins, e.g. a module "app/web.war"
	 * makes this return "app", and the inherited name is only the fallback.
	 */
	public String getName()
	{
		if (m_ifEAR12)
			return("");
		if (m_moduleFolderName != null){
			return(m_moduleFolderName);
		}
		return super.getName();
	}

	/**
	 * Undeploys every child object listed under dirLocation, addressing each by dirLocation joined
	 * to its Name, so dirLocation must end with "/" as both callers pass it. The directory itself
	 * is not removed here. A failure on one child is printed and skipped so the remaining children
	 * are still tried, and any other exception is printed and swallowed, so this method never
	 * throws.
	 */
	private void removeFiles(String dirLocation){
		try{
			MetaData dirMeta = null;

			dirMeta = (MetaData)m_deploymentTarget.
					getDeployedObjects(dirLocation);

			if ( dirMeta != null){
				if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage("removeJars(): Removing contents in "+dirLocation);
				MetaData objectMeta = dirMeta.getFirstChild();
				while ( objectMeta != null )
				{
					String objectName = (String)objectMeta.getProperty("Name");
					if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
						displayMessage("removeJars(): Removing "+objectName);
					try{
						m_deploymentTarget.undeploy(dirLocation+objectName);
					}
					catch(AgoDeploymentException ce){
						ce.printStackTrace();
					}
					objectMeta = objectMeta.getNextMetaData();
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	public void undeploy()
		throws AgoDeploymentException
	{
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) )
		    displayMessage( "undeploy(): Entering" );

		String strType;

		// check the object on the server, if it is the type of EAR, we can do it.
		MetaData deployMeta = (MetaData)m_deploymentTarget.getDeployedObject(getDeploymentObjectLocation());

		// A null result means there is no EAR record on the target; the else branch at the end
		// then clears leftover folder contents instead.
		if (deployMeta != null) {
			if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) )
			{
				displayMessage( "undeploy(): EAR Deployment MetaData:" );
				deployMeta.DEBUGDump();
			}
			strType = deployMeta.getType();
			// Any other object type aborts the whole undeploy before anything is removed.
			if ( !"EarFile".equals(strType) )
			{
				    System.out.println(
			     	     "The object on server that you are trying to overwrite is not a EAR!\nStop." );
			     	     throw new AgoDeploymentException(
			     	     "The object on server that you are trying to overwrite is not a EAR!" );
			} else {
				// A recognised version fixes the layout up front. For any other version both flags
				// stay unset, and the layout is inferred later from the first module name.
				String version = DeploymentVersion.getDeploymentVersion(deployMeta);
				if ( "40EAR".equals(version) ) {
					m_ifEAR12 = false;
					m_ifAlreadySetupVersion = true;
				} else if ( "40EAR12".equals(version) ) {
					m_ifEAR12 = true;
					m_ifAlreadySetupVersion = true;
					System.out.println("Trying to undeploy an EAR12...");
				} else {
					System.out.println("The EAR was deployed to 3.7 or 4.0 beta server. Trying to undeploy it from 4.0 server.");
				}
			}

			/* Undeploy EAR MetaData */
			if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage("undeploy(): Undeploying EAR MetaData");

			try
			{
				// The EAR record is removed before its modules, and the already-read deployMeta
				// still drives both passes below. A failure is handed to
				// processUndeploymentException along with the force flag, as every failure in this
				// method is.
				m_deploymentTarget.undeploy(getDeploymentObjectLocation());
			}
			catch(Exception e)
			{
				if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage("undeploy(): Exception undeploying EAR MetaData, reason: " + e.getMessage());
				processUndeploymentException(e,m_undeployInfo.forceUndeploy());
			}

			/* Undeploy EAR modules */
			if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage("undeploy(): Undeploying EAR modules");

			// Walks the children of the EAR metadata; what the flag arguments select is defined by
			// MetaDataTypeEnumeration.
			Enumeration enumeration = new MetaDataTypeEnumeration(deployMeta,
			                                                      null,
			                                                      false,
			                                                      false,
			                                                      true);
			while (enumeration.hasMoreElements())
			{
				MetaData module = (MetaData)enumeration.nextElement();
				String type = module.getType();

				/* We're interested only in modules of type EarWARJar,
				   EarCARJar, EarEJBJar, or EarRARJar */
				if (! "EarWARJar".equals(type) &&
				    ! "EarCARJar".equals(type) &&
				    ! "EarEJBJar".equals(type) &&
				    ! "EarRARJar".equals(type) )
				{
					continue;
				}

				if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage("undeploy(): Undeploying " + (String)module.getProperty("Name"));

				try
				{
					String moduleDeploymentName = (String)module.getProperty("Name");

					// Only the first module whose name has a slash sets the folder, e.g.
					// "app/web.war" sets "app"; later modules do not change it.
					if (m_moduleFolderName == null){
						int idx = moduleDeploymentName.indexOf("/");
						if (idx != -1){
							m_moduleFolderName =  moduleDeploymentName.substring(0,idx);
						}
					}

					// Infers the layout when the version was not recognised: a first module name
					// with no slash, such as "web.war", means EAR12, and one such as "app/web.war"
					// means not EAR12. The choice is made once, by the first module of a listed
					// type.
					if (!m_ifAlreadySetupVersion){
						if (moduleDeploymentName.indexOf("/")==-1){
							m_ifEAR12 = true;
						}
						else{
							m_ifEAR12 = false;
						}
						m_ifAlreadySetupVersion = true;
					}

					AgoUndeployInfo undeployInfo = new AgoUndeployInfo(m_deploymentTarget,
													moduleDeploymentName,
			                                                                m_undeployInfo.getVerboseLevel(),
			                                                                m_undeployInfo.forceUndeploy());

					/* Create the correct kind of undeployer depending on the
					   module type */
					AgiDeployer undeployer = null;

					// Each child undeployer receives this object as its parent deployer. If the
					// type matched none of the four names, the filter above would already have
					// skipped it.
					if ("EarWARJar".equals(type))
						undeployer = new AgoWARUndeployer(m_display, this);
					else if ("EarCARJar".equals(type))
						undeployer = new AgoCARUndeployer(m_display, this);
					else if ("EarEJBJar".equals(type))
						undeployer = new AgoEJBUndeployer(m_display, this);
					else if ("EarRARJar".equals(type))
						undeployer = new AgoRARUndeployer(m_display, this);

					undeployer.init(undeployInfo);

					undeployer.undeploy();
				}
				catch(Exception e)
				{
					if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
						displayMessage("undeploy(): Exception undeploying " + (String)module.getProperty("Name") + ", reason: " + e.getMessage());
					processUndeploymentException(e,m_undeployInfo.forceUndeploy());
				}
			}

			/* Undeploy EAR JARs */
			if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage("undeploy(): Undeploying EAR JARs");

			// A new enumeration is needed because the module pass used up the first one.
			enumeration = new MetaDataTypeEnumeration(deployMeta,
			                                          null,
			                                          false,
			                                          false,
			                                          true);
			while (enumeration.hasMoreElements())
			{
				MetaData module = (MetaData)enumeration.nextElement();
				String type = module.getType();

				if ("EarUtilityJar".equals(type))
				{
					// Utility jars are addressed by the jars path plus their Name, without the
					// per-EAR folder segment.
					String jarDeploymentLocation = getJarsPath() + (String)module.getProperty("Name");

					if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
						displayMessage("undeploy(): Undeploying " + jarDeploymentLocation);

					try
					{
						m_deploymentTarget.undeploy(jarDeploymentLocation);
					}
					catch(Exception e)
					{
						if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
							displayMessage("undeploy(): Exception undeploying " + jarDeploymentLocation + ", reason: " + e.getMessage());
						processUndeploymentException(e,m_undeployInfo.forceUndeploy());
					}
				}
			}
		} else {
			if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage( "undeploy(): EAR Deployment MetaData returned from the target is null. Attempting to undeploy partially deployed EAR" );
			// Without metadata the layout flags keep their earlier values, so getName decides both
			// prefixes. Only the folder contents are cleared here; the folders themselves are
			// removed below.
			removeFiles( getJarObjectsPath() +  getName() +"/" );
			removeFiles( getJarsPath() +  getName() + "/");
		}

		// EAR12 deployments skip this step, because for them getName is empty and there is no
		// per-EAR folder name.
		if ( ! m_ifEAR12 ){
			/* Undeploy EAR related directories */
			if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				displayMessage("undeploy(): Undeploying EAR related directories");

			String dir = getJarObjectsPath() + getName() + "/";

			try
			{
				m_deploymentTarget.undeploy(dir);
			}
			catch(Exception e)
			{
				if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage("undeploy(): Exception undeploying EAR related directory " + dir + ", reason: " + e.getMessage());
				processUndeploymentException(e,m_undeployInfo.forceUndeploy());
			}

			dir = getJarsPath() + getName() + "/";

			try
			{
				m_deploymentTarget.undeploy(dir);
			}
			catch(Exception e)
			{
				if(deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
					displayMessage("undeploy(): Exception undeploying EAR related directory " + dir + ", reason: " + e.getMessage());
				processUndeploymentException(e,m_undeployInfo.forceUndeploy());
			}
		}
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) )
		    displayMessage( "undeploy(): Exiting" );
	}
}
