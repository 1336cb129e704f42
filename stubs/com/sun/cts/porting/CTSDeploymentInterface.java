// Stand-in for the compatibility-test harness's deployment porting interface: what the harness
// (com.sun.cts.harness.Harness here) calls on the server's deployment class.
package com.sun.cts.porting;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Properties;

public interface CTSDeploymentInterface
{
    void init(PrintWriter out);

    String deploy(DeploymentInfo info) throws CTSDeploymentException;

    boolean isDeployed(Properties p) throws CTSDeploymentException;

    void undeploy(Properties p) throws CTSDeploymentException;

    void deployConnector(Properties p) throws CTSDeploymentException;

    boolean isConnectorDeployed(Properties p) throws CTSDeploymentException;

    void undeployConnector(Properties p) throws CTSDeploymentException;

    String getAppClientArgs(Properties p);

    Hashtable getInteropJNDINames(DeploymentInfo[] infos);
}
