/*
 * Runs the DeployCAR command line: it reads the parsed arguments, builds the target URL from
 * server and database, checks the CAR and plan file arguments, packs them into an AgoCARDeployInfo
 * and drives an AgoCARDeployer through its fixed sequence of stages. Progress goes to standard
 * output, with extra detail gated on the verbosity option. Bad arguments surface as an
 * AgoUsageException, while any failure inside the deployer stages is printed and turned into a
 * return code of -1.
 */
package com.syrorio.srvtools.deploy.car;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;

import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

class PvCARDeployer extends AgoProcessor {

    private int m_verboseLevel;
    
    private AgoRsrcMgr ic;

    /**
     * True when the v option's level is at least the given threshold, so a higher level prints
     * everything a lower level does.
     */
    private boolean deployDebug(int level) {
        return m_verboseLevel >= level;
    }

    private void dp(String message) {
        System.out.println(message);
    }

    PvCARDeployer() {
        ic = CARResources.getIC();
    }

    public AgoArgument[] getArguments() {
        // Positions 0 to 2 are server, database and CAR file; f is the plan file, a the alternate
        // descriptor, d the alternate location, c the user classpath, v the verbosity, and o and x
        // become the overwrite and skip-validation flags handed to the deploy info.
        AgoArgument args[] = {
            new AgoArgument(0, AgoArgument.TYPE_SERVER), new AgoArgument(1, AgoArgument.TYPE_STRING), new AgoArgument(2, AgoArgument.TYPE_FILE), new AgoArgument("f", AgoArgument.TYPE_FILE), new AgoArgument("o"), new AgoArgument("a", AgoArgument.TYPE_FILE), new AgoArgument("d", AgoArgument.TYPE_STRING), new AgoArgument("c", AgoArgument.TYPE_STRING), new AgoArgument("v", AgoArgument.TYPE_INTEGER),
            new AgoArgument("h"), new AgoArgument("x"), new AgoArgument("?")
        };
        return args;
    }

    public String getCommandDescription() {
        return ic.getString(CARResources.DEPLOY_CAR_DESCRIPTION);
    }

    public int go(AgoArgument args[]) throws AgoUsageException, Exception {
        super.setArguments(args);
        Integer verboseLevelInteger = (Integer)getArgumentData("v");
        // Set before any deployDebug check below, since all of them read it; without v the level
        // is 0.
        m_verboseLevel = verboseLevelInteger != null ? verboseLevelInteger.intValue() : 0;
        dp("Beginning deployment.");
        String serverName = (String)getArgumentData(0);
        String database = (String)getArgumentData(1);
        if (serverName == null || database == null)
            throw new AgoUsageException(ic, CARResources.ERR_WRONG_NUMBER_OF_ARGS);
        URL url = null;
        try {
            URL urlServer = new URL(new StringBuffer(String.valueOf(serverName)).append("/").toString());
            url = new URL(urlServer, new StringBuffer(String.valueOf(database)).append("/").toString());
        }
        catch (MalformedURLException e) {
            dp(e.toString());
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                e.printStackTrace();
            throw new AgoUsageException(e, ic, CARResources.ERR_WRONG_NUMBER_OF_ARGS);
        }
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp(new StringBuffer().append("Deploying to URL ").append(url).toString());
        File carFile = (File)getArgumentData(2);
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp(new StringBuffer().append("The filename of the CAR to be deployed is ").append(carFile).toString());
        // A missing CAR argument is let through; only a named file that does not exist is
        // rejected.
        if (carFile != null && !carFile.exists())
            throw new AgoUsageException(ic, CARResources.ERR_JAR_NOT_FOUND);
        File dpFile = (File)getArgumentData("f");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            if (dpFile == null)
                dp("The deployment plan is in CAR jar.");
            else
                dp(new StringBuffer().append("The deployment plan filename is ").append(dpFile).toString());
        File altDDFile = (File)getArgumentData("a");
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp(new StringBuffer().append("The alternate deployment plan filename is ").append(altDDFile).toString());
        AgoSilverServerDeploymentTarget target = new AgoSilverServerDeploymentTarget(url.toString());
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp(new StringBuffer().append("Deployment target is ").append(target).toString());
        AgoCARDeployInfo deployInfo = new AgoCARDeployInfo(target, carFile, dpFile, altDDFile, (String)getArgumentData("c"), m_verboseLevel, hasSwitch("o"), hasSwitch("x"));
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp(new StringBuffer().append("Deploy info is ").append(deployInfo).toString());
        deployInfo.setAltLocation((String)getArgumentData("d"));
        AgoCARDeployer deployer = new AgoCARDeployer(m_display, null);
        boolean doingDeploy = false;
        try {
            // Stages run strictly in this order, and an exception from any of them skips the rest
            // and yields -1.
            deployer.init(deployInfo);
            deployer.validate();
            deployer.resolve(null, null);
            deployer.codegen();
            deployer.compile();
            deployer.createDeploymentObjects();
            // The flag is raised only around deploy(), so cleanup runs when deploy itself throws,
            // but not when an earlier stage fails or on success.
            doingDeploy = true;
            deployer.deploy();
            doingDeploy = false;
            dp("Deployment completed successfully.");
            return 0;
        }
        catch (AgoDeploymentException e) {
            dp(e.toString());
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                e.printStackTrace();
            return -1;
        }
        catch (Exception e) {
            dp(e.toString());
            if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                e.printStackTrace();
            return -1;
        }
        finally {
            // Clean up if the deploy step itself did not complete
            if (doingDeploy)
                deployer.cleanup();
        }
    }

    public void printUsage(PrintStream out) {
        out.println(ic.buildMessage(CARResources.STR_DEPLOYCAR_USAGE, "DeployCAR", null));
    }
}
