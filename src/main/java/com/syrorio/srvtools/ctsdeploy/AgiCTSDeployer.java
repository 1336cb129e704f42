/*
 * Declares a deployer that is set up from deployment information and an element of the EAR
 * descriptor, then produces a JDOM deployment plan, with a settable log writer.
 */
package com.syrorio.srvtools.ctsdeploy;

import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.sun.cts.porting.DeploymentInfo;

import java.io.PrintWriter;

import org.jdom.Element;

public interface AgiCTSDeployer 
{
	public Element getDeploymentPlan() throws AgoDeploymentException;
	public PrintWriter getLogWriter();
	public void init( DeploymentInfo info, Element earDDElement ) throws AgoDeploymentException;
	public void setLogWriter( PrintWriter out );
}
