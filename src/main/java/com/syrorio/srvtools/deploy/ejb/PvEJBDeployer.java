/*
 * A command processor for deploying an EJB jar to a server. go first reads the arguments and
 * builds the target URL from the server and database names. It then checks the input files and
 * returns early with a separate code when the deployment plan's DTD marks an older format.
 * Otherwise it runs the deployer steps in a fixed order, init, validate, resolve, codegen,
 * compile, createDeploymentObjects and deploy, and returns 0 on success or -1 on failure.
 */
package com.syrorio.srvtools.deploy.ejb;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.srvtools.deploy.AgiDeployInfo;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;
import com.syrorio.srvtools.deploy.DeployUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jdom.DocType;
import org.jdom.Document;

/**
 *
 * Description: Helper class for DeployEJB
 *
 */
class PvEJBDeployer extends AgoProcessor
{
    /**
     * Set in go from the -v switch; deployDebug compares against it.
     */
    private int m_verboseLevel;
    /**
     * Taken from the shared EJBResources manager when the object is constructed.
     */
    private AgoRsrcMgr m_ic = EJBResources.getIC();

    // TODO: get rid of magic number
    private boolean deployDebug(int level)
    {
        // An inclusive comparison; with the default level of 0, only checks whose threshold is 0
        // or below print.
        return m_verboseLevel >= level;
    }

    private void dp(String string)
    {
        // Writes directly to System.out, not through m_display.
        System.out.println(string);
    }



    public AgoArgument[] getArguments()
    {
        // Positions 0 to 3 are positional arguments and the lettered entries are switches; go
        // reads them back by index or by letter.
        AgoArgument[] args = {
            new AgoArgument(0, AgoArgument.TYPE_SERVER),			//Server URL
         	new AgoArgument(1, AgoArgument.TYPE_STRING),			//Database name
            new AgoArgument(2, AgoArgument.TYPE_FILE),			//file object
            new AgoArgument(3, AgoArgument.TYPE_STRING),			//Application Name
            new AgoArgument("n"),                           //No Resolver
            new AgoArgument("x"),                           //Novalidate
            new AgoArgument("f", AgoArgument.TYPE_FILE),         //Deployment Properties
            new AgoArgument ("a", AgoArgument.TYPE_FILE),        //Alternate Deployment Properties
            new AgoArgument ("R", AgoArgument.TYPE_STRING),      //deployed res. relative path on server
            new AgoArgument ("r", AgoArgument.TYPE_STRING),      // directory or jar file with rsrcs.
            new AgoArgument ("o"),                          // overwrite
            new AgoArgument ("d", AgoArgument.TYPE_FILE),        // server-local dir for generated app
            new AgoArgument ("v", AgoArgument.TYPE_INTEGER),      // verbose
            new AgoArgument ("c", AgoArgument.TYPE_STRING),      // classpath
            new AgoArgument ("h") ,                          // deploy handlers -- unused
            new AgoArgument ("?")                          //usage argument
        };

        return args;
    }
    public String getCommandDescription()
    {
        return m_ic.getString(EJBResources.EJB_DEPLOYER_DESCRIPTION);
    }

    public int go(AgoArgument[] args) throws AgoUsageException, Exception
    {
        // This must run first, because every getArgumentData and hasSwitch call below reads what
        // it stores.
        super.setArguments(args);

        Integer verboseLevelInteger =
            (Integer) getArgumentData ("v");
        // A missing -v gives null, which becomes level 0.
        m_verboseLevel = verboseLevelInteger == null ? 0 : verboseLevelInteger.intValue();
        String serverName = (String)getArgumentData(0);
        String database = (String)getArgumentData(1);

        // Only the server and the database are required; the jar file at position 2 may be absent.
        if ((serverName == null) || (database == null))
        {
            throw new AgoUsageException(m_ic, EJBResources.ERR_EJB_DEPLOY_ARGS);
        }

        URL url = null;
        try
        {
            // Setup the URL to the servlet.

            URL urlServer = new URL(serverName + "/");
            url = new URL(urlServer, database + "/");

        } catch (MalformedURLException e)
        {
			if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
				{
					dp(e.toString());
					e.printStackTrace();
				}

            // The MalformedURLException is kept as the cause of the usage error.
            throw new AgoUsageException(e, m_ic, EJBResources.ERR_EJB_DEPLOY_ARGS);
		}
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
		{
            dp("Deploying to URL " + url);
		}

        File ejbFile = (File)getArgumentData(2);
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
		{
            dp("The filename of the EJB JAR to be deployed is " + ejbFile);
		}
		// A null file skips this check and is passed on as null.
		if (ejbFile != null && !ejbFile.exists())
		{
			throw new AgoUsageException(m_ic, EJBResources.ERR_EJB_FILE_NOT_FOUND);
		}


		File dpFile = (File)getArgumentData("f");
		// The unbraced if governs the whole if/else that follows, so neither message prints below
		// VERBOSE_DEBUG.
		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
			if (dpFile == null)
				dp("The deployment plan is in EJB jar.");
			else
	            dp("The deployment plan filename is " + dpFile);

		// EJB 1.1 fallback logic
		if (dpFile != null)
		{
			if (!dpFile.exists())
				throw new AgoUsageException(m_ic, EJBResources.BAD_DP_ERR);

			try
			{
				// Validation is on unless -x is given.
				Document doc = DeployUtil.parseXMLFile(dpFile, !hasSwitch("x"));
				DocType type = doc.getDocType();
				if (type != null)
				{
					String SID = type.getSystemID();
					// The system id must match one of these two strings exactly, so a path or URL
					// ending in either name does not match.
					if ("deploy-ejb_1_1.dtd".equals(SID) || "deploy-ejb.dtd".equals(SID))
					{
						System.out.println("An EJB11 jar was detected. Trying to deploy it...");
						// This returns before the deployer is built, so none of the pipeline steps
						// run and the caller sees a value that is neither 0 nor -1.
						return 31294;
					}
				}
			}
			catch(AgoDeploymentException e)
			{
				dp("Note: Your deployment plan failed validation against the DTD.");
				dp("Some earlier EJB 1.1 deployment plans created with SilverDesigner,");
				dp("while not fully compliant with their DTD specifications, can still");
				dp("be used for deployment. If you believe this case applies to you, ");
				dp("try deploying with \"SilverCmd DeployEJB11\".");
				dp("");
				// The exception is rethrown after the notes, so go ends with an exception here
				// instead of returning -1.
				throw e;
			}
		}
        // end EJB 1.1 fallback logic

        File altDDFile = (File)getArgumentData( "a" );
        if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp("The alternate deployment plan filename is " + altDDFile);

		AgoSilverServerDeploymentTarget target = new AgoSilverServerDeploymentTarget(url.toString());

		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
            dp("Deployment target is " + target);
        AgoEJBDeployInfo deployInfo = new AgoEJBDeployInfo(target, ejbFile,
												dpFile, altDDFile, (String)getArgumentData("c"), m_verboseLevel,
                                                hasSwitch("o"), hasSwitch("x"), hasSwitch("n"));

		if (deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
	           dp("Deploy info is " + deployInfo);
		// m_display is inherited from AgoProcessor.
		AgoEJBDeployer deployer = new AgoEJBDeployer(m_display, null);

        // This is true only while deploy() runs, so the finally block calls cleanup only when
        // deploy() itself throws.
        boolean doingDeploy = false;
		try
			{
				deployer.init(deployInfo);
				deployer.validate();
				// Both arguments are null, so no resources are resolved.
				deployer.resolve(null, null); // no resource resolving
				deployer.codegen();
				deployer.compile();
				deployer.createDeploymentObjects();
				doingDeploy = true;
				deployer.deploy();
				doingDeploy = false;
				System.out.println(m_ic.getString(EJBResources.COMPLETE_MSG));
			}
		catch (AgoDeploymentException ex)
			{
				// Deployment exceptions always print their message; any other exception prints
				// nothing below VERBOSE_HIGH.
				dp(ex.toString());
				if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
					ex.printStackTrace();
				return -1;
			}
		catch (Exception ex)
			{
				if (deployDebug(AgiDeployInfo.VERBOSE_HIGH))
					ex.printStackTrace();
				return -1;
			}
        finally
            {
                if (doingDeploy)
                    deployer.cleanup();
            }

		// Reached only when every step succeeded.
		return 0;
	}

    public void printUsage(PrintStream out)
    {
        // The usage text is built with "DeployEJB" as the command name.
        out.println(m_ic.buildMessage(EJBResources.STR_EJB_DEPLOY_USAGE, "DeployEJB", null));
    }

}
