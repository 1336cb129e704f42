// Stand-in for the compatibility-test harness: it loads the server's deployment porting class
// (property porting.ts.deploy.class.1, default com.syrorio.srvtools.ctsdeploy.CTSDeployment) and
// drives it through CTSDeploymentInterface as the harness does before and after a test run.
// usage: Harness deploy <archive> <runtime.xml>...   |   Harness undeploy <ear>
//        Harness deployConnector <rar>               |   Harness undeployConnector <rar>
// The test properties (deployment_host, deployment_host.1, ...) are system properties (-D).
package com.sun.cts.harness;

import java.io.PrintWriter;
import java.util.Properties;

import com.sun.cts.porting.CTSDeploymentInterface;
import com.sun.cts.porting.DeploymentInfo;

public class Harness
{
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("usage: Harness deploy <archive> <runtime.xml>... | undeploy <ear> | deployConnector <rar> | undeployConnector <rar>");
            System.exit(1);
        }
        String className = System.getProperty("porting.ts.deploy.class.1", "com.syrorio.srvtools.ctsdeploy.CTSDeployment");
        CTSDeploymentInterface porting = (CTSDeploymentInterface)Class.forName(className).getDeclaredConstructor().newInstance();
        PrintWriter log = new PrintWriter(System.out, true);
        porting.init(log);

        Properties p = new Properties();
        p.setProperty("deployment_host", System.getProperty("deployment_host", "localhost"));
        String command = args[0];
        if (command.equals("deploy"))
        {
            String[] runtimes = new String[args.length - 2];
            System.arraycopy(args, 2, runtimes, 0, runtimes.length);
            DeploymentInfo info = new DeploymentInfo(args[1], runtimes);
            p.setProperty("ear_file", args[1]);
            System.out.println("isDeployed: " + porting.isDeployed(p));
            System.out.println("deploy: " + porting.deploy(info));
            System.out.println("interop JNDI names: " + porting.getInteropJNDINames(new DeploymentInfo[] { info }));
            System.out.println("app client args: " + porting.getAppClientArgs(System.getProperties()));
        }
        else if (command.equals("undeploy"))
        {
            p.setProperty("ear_file", args[1]);
            porting.undeploy(p);
        }
        else if (command.equals("deployConnector") || command.equals("undeployConnector"))
        {
            p.setProperty("rar_file", args[1]);
            if (command.equals("undeployConnector"))
                porting.undeployConnector(p);
            else if (!porting.isConnectorDeployed(p))
                porting.deployConnector(p);
        }
        else
        {
            System.out.println("unknown command " + command);
            System.exit(1);
        }
        System.out.println(command + " done");
    }
}
