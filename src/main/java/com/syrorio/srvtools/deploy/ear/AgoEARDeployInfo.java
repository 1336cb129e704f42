/*
 * Carries the settings for one EAR deployment. The archive, plan, alternate descriptor, classpath,
 * verbosity, overwrite and validation options go to the base class, and this subclass adds a
 * module list and four values that are set after construction. EARModuleDeployer.init reads the
 * remote jar location, ignore-errors and save-temp-local-charset values and copies them into the
 * EJB and WAR module deploy infos, so they must be set before that call. The deployed object name
 * is only stored and returned here.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.File;

public class AgoEARDeployInfo extends AgoDeployInfo
{
	private boolean m_ignoreErrors;
	private boolean m_saveTempLocalCharset;
	private String m_deployedObjectName;
	private String m_remoteJarLocation;
	private String m_moduleList;

	public AgoEARDeployInfo(AgiDeploymentTarget deploymentTarget, File deploymentArchive,
				File dpFile, String moduleList, File altDDFile,
				String userClasspath, int verboseLevel, boolean overwriteDeployment,
				boolean skipXMLValidation, boolean skipEJBValidation) throws AgoDeploymentException
	{
		super(deploymentTarget,deploymentArchive,dpFile,altDDFile,userClasspath,verboseLevel, overwriteDeployment, skipXMLValidation, skipEJBValidation);
		// The module list is kept exactly as given, null included; nothing in this class parses
		// it.
		m_moduleList = moduleList;
	}


	public String getDeployedObjectName()
	{
		return m_deployedObjectName;
	}

	public boolean getIgnoreErrors()
	{
		return m_ignoreErrors;
	}

	public String getModuleList()
	{
		return m_moduleList;
	}

	public String getRemoteJarLocation()
	{
		return m_remoteJarLocation;
	}

	public boolean getSaveTempLocalCharset()
	{
		return m_saveTempLocalCharset;
	}

	public void setDeployedObjectName( String deployedObjectName )
	{
		m_deployedObjectName = deployedObjectName;
	}

	public void setIgnoreErrors(boolean ignoreErrors)
	{
		m_ignoreErrors = ignoreErrors;
	}

	public void setRemoteJarLocation(String remoteJarLocation)
	{
		m_remoteJarLocation = remoteJarLocation;
	}

	public void setSaveTempLocalCharset(boolean saveTempLocalCharset)
	{
		m_saveTempLocalCharset = saveTempLocalCharset;
	}
}
