package com.syrorio.srvtools.deploy.war;

import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployInfo;

import java.io.File;

import org.jdom.Document;

/**
 * Deployment settings for one WAR, adding a context root and two flags to the base info. Both
 * constructors set the flags to false. The context root stays null until setContextRoot is called.
 * Callers such as PvWARDeployer set these values after construction.
 */
public class AgoWARDeployInfo extends AgoDeployInfo
{
	private boolean m_saveTempLocalCharset;
	private boolean m_ignoreErrors;
	private String m_contextRoot;
	
	/**
	 * @param target
	 * @param deploymentArchive
	 * @param dpFile
	 * @param altDDFile
	 * @param userClasspath
	 * @param verboseLevel
	 * @param overwriteDeployment
	 * @param skipXMLValidation
	 */
	public AgoWARDeployInfo( AgiDeploymentTarget target, File deploymentArchive, File dpFile, File altDDFile, String userClasspath, int verboseLevel, boolean overwriteDeployment, boolean skipXMLValidation ) 
	{
		super(target, deploymentArchive, dpFile, altDDFile, userClasspath, verboseLevel, overwriteDeployment, skipXMLValidation  );
		
		m_saveTempLocalCharset = false;
		m_ignoreErrors = false;
	}
	
	/**
	 * @param target
	 * @param deploymentArchive
	 * @param relativePath
	 * @param dpDocument
	 * @param altDDFile
	 * @param userClasspath
	 * @param verboseLevel
	 * @param overwriteDeployment
	 * @param skipXMLValidation
	 */
	public AgoWARDeployInfo( AgiDeploymentTarget target, File deploymentArchive, String relativePath, Document dpDocument, File altDDFile, String userClasspath, int verboseLevel, boolean overwriteDeployment, boolean skipXMLValidation ) 
	{
		super(target, deploymentArchive, relativePath, dpDocument, altDDFile, userClasspath, verboseLevel, overwriteDeployment, skipXMLValidation  );
		
		m_saveTempLocalCharset = false;
		m_ignoreErrors = false;
	}

	/**
	 * @return the m_contextRoot
	 */
	public String getContextRoot( ) 
	{
		// Null unless setContextRoot was called, since neither constructor assigns it.
		return m_contextRoot;
	}

	/**
	 * @return the m_ignoreErrors
	 */
	public boolean getIgnoreErrors( ) 
	{
		return m_ignoreErrors;
	}

	/**
	 * @return the m_saveTempLocalCharset
	 */
	public boolean getSaveTempLocalCharset( ) 
	{
		return m_saveTempLocalCharset;
	}

	/**
	 * @param contextRoot the m_contextRoot to set
	 */
	public void setContextRoot( String contextRoot ) 
	{
		m_contextRoot = contextRoot;
	}

	/**
	 * @param ignoreErrors the m_ignoreErrors to set
	 */
	public void setIgnoreErrors( boolean ignoreErrors ) 
	{
		m_ignoreErrors = ignoreErrors;
	}

	/**
	 * @param saveTempLocalCharset the m_saveTempLocalCharset to set
	 */
	public void setSaveTempLocalCharset( boolean saveTempLocalCharset ) 
	{
		m_saveTempLocalCharset = saveTempLocalCharset;
	}

	/**
	 * Only the deployment target is printed, so two infos for the same target with different files
	 * or flags print identically.
	 */
	public String toString() 
	{
		return new StringBuffer("AgoWARDeployInfo: ").append( getDeploymentTarget().getTarget() ).toString();
	}
}
