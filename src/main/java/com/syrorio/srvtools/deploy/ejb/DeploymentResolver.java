package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.srvtools.deploy.AgoDeploymentException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class is supposed to resolve the deployment plan reference
 */
public abstract class DeploymentResolver
{
	// DD XML File as a Document
	protected Document m_ddDocument;

	// Deployment Plan Element
	protected Element m_dpRootElement;

	// The ClassLoader to locate and load the classes that can be access from the resolver
	protected ClassLoader m_loader;

	// Verbose level
	protected int m_verbose;

	/**
	 * handles debug messages controlled by the deployer verbose level.
	 * @param dbgLevel the minimum verbose level
	 */
	protected boolean deployDebug(int dbgLevel)
	{
		// For example, a verbose level of 2 enables messages at levels 1 and 2.
		return m_verbose >= dbgLevel;
	}

	/**
	 * Initialize the resolver
	 */
	public void init(Document ddDocument,Element dpRootElement,ClassLoader loader,int verbose) throws AgoDeploymentException
	{
		// The descriptor and plan are required, but the loader may be null. Fields are set before
		// process(), which subclasses run against them.
		if ((ddDocument == null) || (dpRootElement == null))
			throw new IllegalArgumentException();

		m_ddDocument = ddDocument;
		m_dpRootElement = dpRootElement;
		m_loader = loader;
		m_verbose = verbose;

		process();
	}

	/**
	 * Process itself here
	 */
	protected abstract void process() throws AgoDeploymentException;
}
