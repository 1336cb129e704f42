/*
 * Command-line processor that removes a deployed RAR from a server database. go reads the server,
 * the database, the deployed RAR name, the -f force switch and the -v verbosity. It builds an
 * AgoSilverServerDeploymentTarget for server/database and hands an AgoUndeployInfo to an
 * AgoRARUndeployer through init, followed by undeploy. It returns 0 when undeploy completes, and
 * -1 after printing the stack trace of any exception raised inside the try.
 */
package com.syrorio.srvtools.deploy.rar;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;

import java.io.PrintStream;

/**
 * Command processor used by AgoUndeployRARCommand to remove a
 * deployed RAR from a database.
 */

class RARUndeployer extends AgoProcessor {

    private AgoRsrcMgr m_ic = RARResources.getIC();

    /**
     * @return An array of <code>com.syrorio.des.cmd.AgoArgument</code> representing the arguments to this <code>AgoProcessor</code>.
     * @see com.syrorio.des.cmd.AgoArgument
     */
    public AgoArgument[] getArguments() {
        // The deployed RAR at position 2 is a plain string, not a file. -f becomes the force flag
        // that AgoRARUndeployer reads through forceUndeploy.
        AgoArgument[] args = {
            new AgoArgument(0, AgoArgument.TYPE_SERVER), // server
            new AgoArgument(1, AgoArgument.TYPE_STRING), // database
            new AgoArgument(2, AgoArgument.TYPE_STRING), // deployed RAR
            new AgoArgument("f"), // force
            new AgoArgument("v", AgoArgument.TYPE_INTEGER), // verbosity level
            new AgoArgument("?") // help
        };
        return args;
    }

    /**
     * @return command description
     */
    public String getCommandDescription() {
        return null;
    }

    /**
     * @param args array of <code>com.syrorio.des.cmd.AgoArgument</code>
     * @return exit condition
     */
    public int go(AgoArgument[] args) throws AgoUsageException, Exception {
        super.setArguments(args);

        String server = (String) getArgumentData(0);
        String database = (String) getArgumentData(1);
        String deployedRAR = (String)getArgumentData(2);
        Integer verboseLevel = (Integer)getArgumentData("v");
        boolean forced = hasSwitch("f");

        // The target and undeployer are created before the try, so an exception from either
        // constructor leaves go instead of producing -1.
        AgiDeploymentTarget target =
            new AgoSilverServerDeploymentTarget(server + "/" + database);
        AgoRARUndeployer undeployer = new AgoRARUndeployer(m_display, null);

        try {
            // A missing -v gives verbosity 0.
            AgoUndeployInfo undeployInfo = new AgoUndeployInfo(target,
                deployedRAR, (verboseLevel == null) ? 0 :
                verboseLevel.intValue(), forced);
            undeployer.init(undeployInfo);
            // undeploy also returns normally when the target has no MetaData for the RAR, so a
            // return of 0 does not show that anything was removed.
            undeployer.undeploy();                
            return 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
    
    public void printUsage(PrintStream out)
    {

    }
}
