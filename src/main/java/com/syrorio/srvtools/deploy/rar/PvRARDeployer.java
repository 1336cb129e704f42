/*
 * Command-line processor that deploys a RAR archive to a server database. go reads the positional
 * server, database and RAR file plus the optional switches, checks that the given files exist, and
 * builds an AgoSilverServerDeploymentTarget and an AgoRARDeployInfo. It then drives an
 * AgoRARDeployer through init, createDeploymentObjects and deploy, in that order. Progress and
 * failure messages are printed to standard output using texts from RARResources. The return value
 * is 0 on success and -1 on a handled failure.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;

import java.io.File;
import java.io.PrintStream;

/**
 * Command processor that deploys a RAR file to a server database.
 */

class PvRARDeployer extends AgoProcessor {

    /**
     * Resource manager cached by RARResources.getIC, so every instance uses the same one for
     * usage, description and status texts.
     */
    private AgoRsrcMgr m_ic = RARResources.getIC();

    private boolean m_debug = false;

    /**
     * Set from the -v switch in go, and 0 when the switch is absent.
     */
    private int m_verboseLevel;

    /**
     * True when the current verbosity is at least the given level, so higher levels let more
     * output through.
     */
    private boolean deployDebug(int verboseLevel)
    {
        return (m_verboseLevel >= verboseLevel);
    }

    /**
     * Writes straight to standard output, not through the processor's message display.
     */
    private void printLine(String message)
    {
        System.out.println(message);
    }

    /**
     * @return An array of <code>com.syrorio.des.cmd.AgoArgument</code> representing the arguments to this <code>AgoProcessor</code>.
     * @see com.syrorio.des.cmd.AgoArgument
     */
    public AgoArgument[] getArguments() {
        // Positions 0 to 2 are the required server, database and RAR file. The lettered entries
        // are optional switches, of which -o, -x, -h and -? take no value.
        AgoArgument[] args = {
            new AgoArgument(0, AgoArgument.TYPE_SERVER), // server
            new AgoArgument(1, AgoArgument.TYPE_STRING), // database
            new AgoArgument(2, AgoArgument.TYPE_FILE), // rar file name
            new AgoArgument("n", AgoArgument.TYPE_STRING), // resource adapter name
            new AgoArgument("f", AgoArgument.TYPE_FILE), // DP file
            new AgoArgument("d", AgoArgument.TYPE_FILE), // extract directory
            new AgoArgument("o"), // overwrite
            new AgoArgument("v", AgoArgument.TYPE_INTEGER), // verbosity level
            new AgoArgument("c", AgoArgument.TYPE_STRING),
            new AgoArgument("x"),
            new AgoArgument("h"), // help
            new AgoArgument("?") // help
        };
        return args;
    }

    /**
     * @return command description
     */
    public String getCommandDescription() {
        return m_ic.getString(RARResources.RAR_DEPLOYER_DESCRIPTION);
    }

    /**
     * @param args array of <code>com.syrorio.des.cmd.AgoArgument</code>
     * @return exit condition
     */
    public int go(AgoArgument[] args) throws AgoUsageException, Exception {
        super.setArguments(args);

        String server = (String) getArgumentData(0);
        String database = (String) getArgumentData(1);
        File rarFile = (File)getArgumentData(2);
        File dpFile = (File)getArgumentData("f");
        String resourceAdapterName = (String)getArgumentData("n");
        File extractDirectory = (File)getArgumentData("d");
        boolean overwrite = hasSwitch("o");

        Integer verboseLevel = (Integer)getArgumentData("v");
        // A missing -v leaves verbosity at 0, so deployDebug then passes only for levels of 0 or
        // below.
        m_verboseLevel = (verboseLevel == null) ? 0 : verboseLevel.intValue();

        printLine("Beginning deployment.");
        
        // All three positional arguments are required; if any of them is null, the else branch
        // throws a usage exception instead of deploying.
        if (server!=null&&database!=null&&rarFile!=null) {
            if (!rarFile.exists()) {
                throw new AgoUsageException(m_ic.buildMessage(RARResources.ERROR_RAR_FILE_DOES_NOT_EXIST,
                    rarFile.getName(), null));
            }
            // The DP file is optional, but when it is given it must exist.
            if (dpFile != null && !dpFile.exists()) {
                throw new AgoUsageException(m_ic, RARResources.DP_FILE_NOT_FOUND);
            }

            // The target name joins server and database with a slash; for example, server host1
            // and database db2 give host1/db2.
            AgiDeploymentTarget deploymentTarget =
                new AgoSilverServerDeploymentTarget(server + "/" + database);
            AgoRARDeployInfo deployInfo = new AgoRARDeployInfo(deploymentTarget,
                rarFile, dpFile, null, (String)getArgumentData("c"), m_verboseLevel, overwrite, hasSwitch("x"), 
                resourceAdapterName, extractDirectory);
            AgiDeployer deployer = new AgoRARDeployer(m_display, null);

            try
            {
                // A failure in either setup step returns -1 without calling cleanup, unlike a
                // failure in deploy below.
                deployer.init(deployInfo);
                deployer.createDeploymentObjects();
            }
            catch (AgoDeploymentException e)
            {
                // When the exception wraps a parent exception, the printed message also carries
                // the parent's message as the root cause.
                if(e.getExceptionParent() == null)
                {
                    printLine(m_ic.buildMessage(RARResources.RAR_DEPLOYMENT_FAILED, e.getMessage(), null));
                }
                else
                {
                    printLine(m_ic.buildMessage(RARResources.RAR_DEPLOYMENT_FAILED_ROOT_CAUSE,
                        e.getMessage(), e.getExceptionParent().getMessage()));
                }

                if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                {
                    e.printStackTrace();
                }

                return -1;
            }
            catch (Exception e)
            {
                // Any other setup exception is reported with its own message only.
                printLine(m_ic.buildMessage(RARResources.RAR_DEPLOYMENT_FAILED, e.getMessage(), null));

                if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                {
                    e.printStackTrace();
                }

                return -1;
            }

            try
            {
                // Only AgoDeploymentException is caught here. Any other exception from deploy
                // leaves go, which declares throws Exception, without cleanup.
                deployer.deploy();
            }
            catch (AgoDeploymentException e)
            {
                if(e.getExceptionParent() == null)
                {
                    printLine(m_ic.buildMessage(RARResources.RAR_DEPLOYMENT_FAILED, e.getMessage(), null));
                }
                else
                {
                    printLine(m_ic.buildMessage(RARResources.RAR_DEPLOYMENT_FAILED_ROOT_CAUSE,
                        e.getMessage(), e.getExceptionParent().getMessage()));
                }

                if(deployDebug(AgiDeployInfo.VERBOSE_HIGH))
                {
                    e.printStackTrace();
                }

                // cleanup runs after a caught deploy failure, before -1 is returned.
                deployer.cleanup();
                return -1;
            }

            printLine(m_ic.getString(RARResources.RAR_DEPLOYMENT_SUCCESSSFUL));
            return 0;
        } else {
            throw new AgoUsageException(m_ic, RARResources.ERR_RAR_DEPLOY_ARGS);
        }
    }
    
    /**
     * @param out PrintStream
     */
    public void printUsage(PrintStream out) {
        // DeployRAR is substituted into the usage text as the command name.
        out.println(m_ic.buildMessage(RARResources.RAR_DEPLOY_USAGE,
            "DeployRAR", null));
    }
}
