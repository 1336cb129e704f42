/*
 * Holds one module of an EAR during deployment and builds the deployer for that module. The
 * constructor copies the module's type, archive file, relative path, archive name and alternate
 * descriptor from its ModuleDeploymentDescriptor, plus the plan document when a plan is given.
 * init then picks the RAR, EJB, WAR or CAR deployer by type, fills its deploy info from those
 * fields and the shared EAR settings, and initializes it. getDeployer returns null until init has
 * completed. compareTo orders modules by an optional key, placing keyed modules before unkeyed
 * ones.
 */
package com.syrorio.srvtools.deploy.ear;

import com.syrorio.rt.util.AgiMessageDisplay;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.car.AgoCARDeployInfo;
import com.syrorio.srvtools.deploy.car.AgoCARDeployer;
import com.syrorio.srvtools.deploy.ejb.AgoEJBDeployInfo;
import com.syrorio.srvtools.deploy.ejb.AgoEJBDeployer;
import com.syrorio.srvtools.deploy.rar.AgoRARDeployInfo;
import com.syrorio.srvtools.deploy.rar.AgoRARDeployer;
import com.syrorio.srvtools.deploy.war.AgoWARDeployInfo;
import com.syrorio.srvtools.deploy.war.AgoWARDeployer;

import java.io.File;

import org.jdom.Document;

/**
 * Container for EAR module deployment data.
 *
 * @exclude
 */
class EARModuleDeployer implements Comparable
{
	/* EAR module types */
	static final int CONNECTOR = 0;
	static final int EJB       = 1;
	static final int WEB       = 2;
	static final int JAVA      = 3;

	/* EARModuleDeployer state */
	private ModuleDeploymentDescriptor m_deploymentDescriptor;
	private ModuleDeploymentPlan       m_deploymentPlan;
	private Document                   m_dpDocument;
	private File                       m_deploymentArchiveFile;
	private String                     m_deploymentArchiveURI;
	private File		           m_altDDFile;
	private String			   m_relativePath;
	private AgiDeployInfo              m_deployInfo;
	private AgiDeployer                m_deployer;
	private String			   m_userClasspath;
	/**
	 * Stays -1 until the constructor copies the descriptor's type. init compares it with the four
	 * constants above, and any other value leaves m_deployer null.
	 */
	private int                        m_type = -1;

	/**
	 * The order key might be null.
	 */
	private Integer                    m_orderKey;

	/**
	 * Creates a new instance of EARModuleDeployer.
	 *
	 * @param deploymentDescriptor The module's deployment descriptor.
	 * This must be a non-null value.
	 * @param deploymentPlan The EAR deployment plan.
	 * @exception AgoDeploymentException if deployment descriptor is null.
	 */
	EARModuleDeployer(ModuleDeploymentDescriptor deploymentDescriptor,
                      ModuleDeploymentPlan       deploymentPlan)
	throws AgoDeploymentException
	{
		if (deploymentDescriptor == null)
			throw new AgoDeploymentException(EARResources.getString(EARResources.MODULE_DEPLOYER_DD_MISSING));

		m_deploymentDescriptor = deploymentDescriptor;
		m_deploymentPlan       = deploymentPlan;

		// Without a plan, m_dpDocument stays null and is passed as null to every module's deploy
		// info.
		if (m_deploymentPlan != null)
			m_dpDocument = m_deploymentPlan.getDeploymentPlanDocument();

		m_type = m_deploymentDescriptor.getType();

		m_deploymentArchiveFile  = m_deploymentDescriptor.getDeploymentArchiveFile();

		m_relativePath	         = m_deploymentDescriptor.getRelativePath();

		m_deploymentArchiveURI	 = m_deploymentDescriptor.getDeploymentArchiveName();

		m_altDDFile		 = m_deploymentDescriptor.getAltDeploymentDescriptorFile();

	}

	/**
	 * Keyed modules sort before unkeyed ones, keys compare as integers, and two unkeyed modules
	 * compare equal, e.g. keys 2, none, 1 sort as 1, 2, none. A null argument or an object of
	 * another class throws IllegalArgumentException.
	 */
	public int compareTo(Object oth)
	{
		if (null == oth || oth.getClass() != getClass())
			throw new IllegalArgumentException();

		EARModuleDeployer other = (EARModuleDeployer)oth;

		if (m_orderKey != null)
		{
			if (other.m_orderKey != null)
				return m_orderKey.compareTo(other.m_orderKey);

			return -1;
		}
		else if (other.m_orderKey != null)
			return 1;

		return 0;
	}

	String getArchiveURI()
	{
		return m_deploymentArchiveURI;
	}

	AgiDeployer getDeployer()
	{
		return m_deployer;
	}

	/**
	 * Maps the module type to the metadata type names that AgoEARUndeployer filters on; a type
	 * outside the four constants gives null.
	 */
	String getDeploymentType()
	{
		String deploymentType = null;

		if (getType() == EJB)
			deploymentType = "EarEJBJar";
		else if (getType() == WEB)
			deploymentType = "EarWARJar";
		else if (getType() == JAVA)
			deploymentType = "EarCARJar";
		else if (getType() == CONNECTOR)
			deploymentType = "EarRARJar";

		return deploymentType;
	}

	/**
	 * Reads the descriptor on every call rather than the m_type copy taken in the constructor.
	 */
	int getType()
	{
		return m_deploymentDescriptor.getType();
	}

	/**
	 * Initialize this module deployer, creating the deployer that matches
	 * the module type.
	 */
	void init(AgiDeployer parentDeployer, AgoEARDeployInfo earDeployInfo, AgiMessageDisplay display)
	throws AgoDeploymentException
	{
		// These four settings come from the EAR-level info and are the same for every module of
		// the EAR.
		int                  verboseLevel        = earDeployInfo.getVerboseLevel();
		boolean              overwriteDeployment = earDeployInfo.overwriteDeployment();
		AgiDeploymentTarget  target              = earDeployInfo.getDeploymentTarget();
		String			     userClasspath 		 = earDeployInfo.getUserClasspath();

		if (m_type == CONNECTOR)
		{
			AgoRARDeployer  deployer    = new AgoRARDeployer(display, parentDeployer);
			AgoRARDeployInfo deployInfo = new AgoRARDeployInfo(target, m_deploymentArchiveFile, m_relativePath, m_dpDocument, m_altDDFile, userClasspath, verboseLevel, overwriteDeployment, earDeployInfo.skipXMLValidation());

			// The deployer's init runs before m_deployer is assigned, so if init throws, the field
			// keeps its previous value.
			deployer.init(deployInfo);

			m_deployer = deployer;
		}
		else if (m_type == EJB)
		{
			AgoEJBDeployer  deployer    = new AgoEJBDeployer(display, parentDeployer);
			AgoEJBDeployInfo deployInfo = new AgoEJBDeployInfo(target, m_deploymentArchiveFile, m_relativePath, m_dpDocument, m_altDDFile, userClasspath, verboseLevel, overwriteDeployment, earDeployInfo.skipXMLValidation(), earDeployInfo.skipEJBValidation());

			// The remote ejb jar name is obtained from the ear deploy info.
			deployInfo.setRemoteJarName(earDeployInfo.getRemoteJarLocation());

			deployer.init(deployInfo);

			m_deployer = deployer;
		}
		else if (m_type == WEB)
		{
			AgoWARDeployer  deployer    = new AgoWARDeployer(display, parentDeployer);
			AgoWARDeployInfo deployInfo = new AgoWARDeployInfo(target, m_deploymentArchiveFile, m_relativePath, m_dpDocument, m_altDDFile, userClasspath, verboseLevel, overwriteDeployment, earDeployInfo.skipXMLValidation());

			// Only WAR modules take the ignore-errors and charset settings, and only they take a
			// context root, which comes from the module's own descriptor.
			deployInfo.setIgnoreErrors(earDeployInfo.getIgnoreErrors());
			deployInfo.setSaveTempLocalCharset(earDeployInfo.getSaveTempLocalCharset());
			deployInfo.setContextRoot(m_deploymentDescriptor.getContextRoot());

			deployer.init(deployInfo);
			m_deployer = deployer;
		}
		else if (m_type == JAVA)
		{
			AgoCARDeployer  deployer    = new AgoCARDeployer(display, parentDeployer);
			AgoCARDeployInfo deployInfo = new AgoCARDeployInfo(target, m_deploymentArchiveFile, m_relativePath, m_dpDocument, m_altDDFile, userClasspath, verboseLevel, overwriteDeployment, earDeployInfo.skipXMLValidation());

			deployer.init(deployInfo);
			m_deployer = deployer;
		}
	}
}
