/*
 * Reads one module entry of an EAR application descriptor and resolves it against the directory
 * the EAR was unpacked into. The constructor walks the module element's children and sets the
 * module type, the archive file and name, the archive's directory prefix, the web context root and
 * an optional alternate descriptor file. It throws AgoDeploymentException when an argument is
 * null, a child name is not recognised, or a referenced file is not on disk. The getters only
 * return what the constructor stored.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.File;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Implements the information stored in a deployment descriptor.
 */
public class ModuleDeploymentDescriptor
{
	/**
	 * Holds one of the EARModuleDeployer constants WEB, EJB, JAVA or CONNECTOR, and keeps its
	 * default 0 when the only child is alt-dd.
	 */
	private int 	m_type;
	private File 	m_deploymentArchiveFile;
	private String 	m_deploymentArchiveName;
	private File 	m_altDDFile;
	/**
	 * Directory part of the archive name; stays null when the name contains no '/'.
	 */
	private String	m_relativePath;
	private String	m_contextRoot;
	
	/**
	 * Constructor
	 */
	ModuleDeploymentDescriptor(Element moduleElement, File explodeDirectory) throws AgoDeploymentException
	{
		if(moduleElement == null || explodeDirectory == null)
		{
			throw(new AgoDeploymentException(EARResources.getString(EARResources.DD_UNABLE_TO_PROCESS)));
		}
		
		Element child = null;
		// Children may come in any order; if the element has more than one type child, each later
		// one overwrites the type and archive fields set by an earlier one.
		for (Iterator iter = moduleElement.getChildren().iterator(); iter.hasNext(); ) 
		{
	        child = (Element)iter.next();
	        
	        if(child.getName().equalsIgnoreCase("alt-dd"))
	        {
		        // The alt-dd text is a path relative to the explode directory, and the file must
		        // already exist there.
		        m_altDDFile = new File(explodeDirectory, child.getTextTrim());
		        
		        if(m_altDDFile.exists() == false)
		        {
					throw(new AgoDeploymentException(EARResources.getString(EARResources.DD_UNABLE_TO_FIND_ALT_DD)));
		        }
	        }
	        else
	        {
				// Every child other than alt-dd must carry one of the four type names, compared
				// case-insensitively; any other name makes construction fail.
				if(child.getName().equalsIgnoreCase("web"))
				{
					m_type = EARModuleDeployer.WEB;
				}
				else if(child.getName().equalsIgnoreCase("ejb"))
				{
					m_type = EARModuleDeployer.EJB;
				}
				else if(child.getName().equalsIgnoreCase("java"))
				{
					m_type = EARModuleDeployer.JAVA;
				}
				else if(child.getName().equalsIgnoreCase("connector"))
				{
					m_type = EARModuleDeployer.CONNECTOR;
				}
				else
				{
					throw(new AgoDeploymentException(EARResources.getString(EARResources.DD_UNKNOWN_TYPE)));
				}
				// Web modules nest their archive name and context root, as in
				// <web><web-uri>shop.war</web-uri><context-root>shop</context-root></web>, while
				// other types hold the archive name as their own text, as in <ejb>beans.jar</ejb>.
				if(m_type == EARModuleDeployer.WEB)
				{					
					m_contextRoot = child.getChildTextTrim("context-root");
					m_deploymentArchiveName = child.getChildTextTrim("web-uri");
				}
				else
				{
					m_deploymentArchiveName = child.getTextTrim();
				}
				
				m_deploymentArchiveFile = new File(explodeDirectory, m_deploymentArchiveName);
				
				if(m_deploymentArchiveFile.exists() == false)
				{
					throw(new AgoDeploymentException(EARResources.getString(EARResources.DD_UNABLE_TO_FIND_ARCHIVE)));
				}
				
				// For example, "lib/ejb/beans.jar" gives the relative path "lib/ejb".
				if(m_deploymentArchiveName.lastIndexOf("/") != -1)
				{
					m_relativePath = m_deploymentArchiveName.substring(0, m_deploymentArchiveName.lastIndexOf("/"));
				}
	        }
		}
	}
	
	/**
	 * Get the alternative DD file
	 */
	File getAltDeploymentDescriptorFile()
	{
		return m_altDDFile;
	}

	/**
	 * Get the context root from Web deployment
	 */
	String getContextRoot()
	{
		return m_contextRoot;
	}
	
	/**
	 * Get the deployment archive file
	 */
	File getDeploymentArchiveFile()
	{
		return m_deploymentArchiveFile;
	}
	
	/**
	 * Get the deployment archive file name
	 */
	String getDeploymentArchiveName()
	{
		return m_deploymentArchiveName;
	}
	
	/**
	 * Get the relative path of the archive
	 */
	String getRelativePath()
	{
		return m_relativePath;
	}
	
	/**
	 * Get the module type
	 */
	int getType()
	{
		return m_type;
	}	
}
