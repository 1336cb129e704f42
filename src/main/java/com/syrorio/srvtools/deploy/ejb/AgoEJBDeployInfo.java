package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeployInfo;

import java.io.File;

import org.jdom.Document;

/**
 * Interface to hold information about how an EJB module should be deployed.
 */
public class AgoEJBDeployInfo extends AgoDeployInfo
{
	/**
	 * Build an EJBDepoyInfo object with a deployment archive name and generic deployment plan.
	 * @param deploymentTarget	the target to deploy the EJB to.
	 * @param deploymentArchive the EJB JAR file.
	 * @param genericDeploymentPlan	the deployment plan file
	 * @param alternateDDLocation	the alternate deployment descriptor file
	 * @param userClassPath	the user classpath
	 * @param verbose	defines how verbose information is reported by deployer
	 * @param ifBeforeUndeployment whether an existing deployment is overwritten
	 * @param ifSkipValidate whether XML validation is skipped
	 * @param ifSkipEJBDProcessing whether EJB validation is skipped
	 */
	public AgoEJBDeployInfo(AgiDeploymentTarget deploymentTarget, 
						  File deploymentArchive, 
						  File genericDeploymentPlan,
						  File alternateDDLocation,
						  String userClassPath,
						  int verbose,
						  boolean ifBeforeUndeployment, 
						  boolean ifSkipValidate,
						  boolean ifSkipEJBDProcessing)
	{
		// Deployment info for a plan given as a file.
		super(
			deploymentTarget,
			deploymentArchive,
			genericDeploymentPlan,
			alternateDDLocation,
			userClassPath,
			verbose,
			ifBeforeUndeployment,
			ifSkipValidate,
			ifSkipEJBDProcessing);
	}

	/**
	 * Deployment info for a plan that is already parsed. The plan is passed as a name together
	 * with its Document.
	 */
	public AgoEJBDeployInfo(AgiDeploymentTarget deploymentTarget, 
						  File deploymentArchive, 
						  String deploymentPlanName,
						  Document deploymentPlanDocument,
						  File alternateDDLocation,
						  String userClassPath,
						  int verbose,
						  boolean ifBeforeUndeployment, 
						  boolean ifSkipValidate,
						  boolean ifSkipEJBDProcessing)
	{
		super(
			deploymentTarget,
			deploymentArchive,
			deploymentPlanName,
			deploymentPlanDocument,
			alternateDDLocation,
			userClassPath,
			verbose,
			ifBeforeUndeployment,
			ifSkipValidate,
			ifSkipEJBDProcessing);
	}

	/**
	 * Stays null until setRemoteJarName is called.
	 */
	private String m_remoteJarName;

	public String getRemoteJarName()
	{
		return m_remoteJarName;
	}

	public void setRemoteJarName(String newName)
	{
		m_remoteJarName = newName;
	}

	public String toString()
	{
		// This needs a non-null deployment target.
		return new StringBuffer("AgoEJBDeployInfo: ").append(getDeploymentTarget().getTarget()).toString();
	}
}
