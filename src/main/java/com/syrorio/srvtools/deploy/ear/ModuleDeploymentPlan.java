/*
 * Reads one module entry of a deployment plan. It checks for warJar, ejbJar, carJar and rarJar in
 * that order and takes the first one present. It records a numeric type and reads the archive name
 * from that element's matching name child, such as warJarName. The archive and any
 * alternateDeplDesc file must exist under the explode directory, and an optional order value is
 * parsed into an Integer key. getDeploymentPlanDocument builds a standalone XML document from the
 * chosen jar element on its first call and caches it.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.srvtools.deploy.AgoDeploymentException;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Implements a deployment plan for a single module in an EAR
 */
class ModuleDeploymentPlan
{
	/**
	 * Numeric code from the comment in the constructor: 0 rar, 1 ejb, 2 war, 3 car.
	 */
	private int 	m_type;
	private String 	m_deploymentArchiveName;
	private File 	m_deploymentArchiveFile;
	private File 	m_altDDFile;
	
	/**
	 * Kept for the whole module entry; m_jarElement is the chosen warJar, ejbJar, carJar or rarJar
	 * child that the plan document is built from.
	 */
	private Element m_moduleElement;
	private Element m_jarElement;
	
	private Document m_dpDocument;
	private Integer m_orderKey;

	/**
	 * Constructor
	 */
	ModuleDeploymentPlan(Element moduleElement, File explodeDirectory) throws AgoDeploymentException
	{
		if(moduleElement == null || explodeDirectory == null)
		{
			throw(new AgoDeploymentException(EARResources.getString(EARResources.DP_UNABLE_TO_PROCESS)));
		}
		
		// module types: 0 = rar, 1 = ejb, 2 = war, 3 = car
		if((m_jarElement = moduleElement.getChild("warJar")) != null)
		{
			m_type = 2;
			
			m_deploymentArchiveName = m_jarElement.getChildTextTrim("warJarName");
		}
		else if((m_jarElement = moduleElement.getChild("ejbJar")) != null)
		{
			m_type = 1;
			
			m_deploymentArchiveName = m_jarElement.getChildTextTrim("ejbJarName");
		}
		else if((m_jarElement = moduleElement.getChild("carJar")) != null)
		{
			m_type = 3;
			
			m_deploymentArchiveName = m_jarElement.getChildTextTrim("carJarName");
		}
		else if((m_jarElement = moduleElement.getChild("rarJar")) != null)
		{
			m_type = 0;
			
			m_deploymentArchiveName = m_jarElement.getChildTextTrim("rarJarName");
		}
		else
		{
			throw(new AgoDeploymentException(EARResources.getString(EARResources.DP_UNKNOWN_TYPE)));		
		}
		
		// getChildTextTrim returns null when the name child, such as ejbJarName, is absent.
		if(m_deploymentArchiveName == null)
		{
			throw(new AgoDeploymentException(EARResources.getString(EARResources.DP_UNKNOWN_ARCHIVE_NAME)));
		}
		
		m_deploymentArchiveFile = new File(explodeDirectory, m_deploymentArchiveName);
		
		if(m_deploymentArchiveFile.exists() == false)
		{
			throw(new AgoDeploymentException(EARResources.getString(EARResources.DP_UNABLE_TO_FIND_ARCHIVE)));
		}
		
		String altDD = moduleElement.getChildTextTrim("alternateDeplDesc");
		
		// The alternate descriptor is optional and is checked on disk only when it is named.
		if(altDD != null)
		{
			m_altDDFile = new File(explodeDirectory, altDD);
		
			if(m_altDDFile.exists() == false)
			{
				throw(new AgoDeploymentException(EARResources.getString(EARResources.DP_UNABLE_TO_FIND_ALT_DD)));
			}
		}
		
		m_moduleElement = moduleElement;
		
		String orderKey = moduleElement.getChildTextTrim("order");
		
		// The order key stays null when no order child is present; text that is not a number makes
		// the Integer constructor throw NumberFormatException.
		if(orderKey != null)
		{	
			m_orderKey = new Integer(orderKey);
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
	 * Get the deployment plan as XML document
	 */
	Document getDeploymentPlanDocument()
	{
		if(m_dpDocument == null)
		{
			// The root is named after the jar element; for example, ejbJar gives an ejbJarOptions
			// root. A clone is added because a JDOM element can belong to only one parent, and the
			// original is still attached to the module entry.
			Element rootElement = new Element(m_jarElement.getName() + "Options");
			rootElement.addContent((Element)m_jarElement.clone());
			
			m_dpDocument = new Document(rootElement);
		}
		return m_dpDocument;
	}
	
	/**
	 * Get the order key
	 */
	Integer getOrderKey()
	{
		return m_orderKey;
	}
	
	/**
	 * Get the module type
	 */
	int getType()
	{
		return m_type;
	}
}
