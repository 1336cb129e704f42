/*
 * Parses the DeployWAR command line and runs one WAR deployment. go reads the verbose level first,
 * because every later debug print depends on it. It then builds the target URL from the server and
 * database, finds the WAR either as an argument or through the plan's warJar element, and collects
 * the settings in an AgoWARDeployInfo. An AgoWARDeployer then runs its fixed init-to-deploy
 * sequence. Bad arguments are thrown as AgoUsageException, while deployment failures become a
 * return value of -1.
 */
package com.syrorio.srvtools.deploy.war;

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

import org.jdom.Document;
import org.jdom.Element;

/**
 * Command processor that deploys a WAR to a server.
 */
class PvWARDeployer extends AgoProcessor
{
	/**
	 * Set from the v argument at the start of go and compared by deployDebug; it is 0 when v is
	 * absent.
	 */
	private int m_verboseLevel;
	private AgoRsrcMgr resourceManager = WARResources.getIC();
	
	private boolean deployDebug( int level )
	{
		return m_verboseLevel >= level;
	}
	
	private void printLine( String string )
	{
		System.out.println( string );
	}


    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoProcessor#getArguments()
     */
    public AgoArgument[] getArguments()
    {
        // Positions 0 to 2 hold the server, the database and the WAR file. The named options o, i,
        // t, x, h and ? take no value and act as switches.
        AgoArgument[] args =
            {
                new AgoArgument( 0, AgoArgument.TYPE_SERVER ),
                new AgoArgument( 1, AgoArgument.TYPE_STRING ),
                new AgoArgument( 2, AgoArgument.TYPE_FILE ),
                new AgoArgument( "f", AgoArgument.TYPE_FILE ),
                new AgoArgument( "a", AgoArgument.TYPE_FILE ),
                new AgoArgument( "d", AgoArgument.TYPE_STRING ),
                new AgoArgument( "o" ),
                new AgoArgument( "i" ),
                new AgoArgument( "v", AgoArgument.TYPE_INTEGER ),
                new AgoArgument( "t" ),
                new AgoArgument( "c", AgoArgument.TYPE_STRING ),
                new AgoArgument( "x" ),
                new AgoArgument( "h" ),
                new AgoArgument( "?" )
            };
        return args;
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoProcessor#getCommandDescription()
     */
    public String getCommandDescription()
    {
        return resourceManager.getString( WARResources.WAR_DEPLOYER_DESCRIPTION );
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoProcessor#go(com.syrorio.des.cmd.AgoArgument[])
     */
    public int go( AgoArgument[] args ) throws AgoUsageException, Exception
    {
        setArguments( args );

        int returnVal = 0;

		Integer verboseLevelInteger = (Integer) getArgumentData("v");
		
		m_verboseLevel =  verboseLevelInteger == null ? 0 : verboseLevelInteger.intValue();

		printLine( "Beginning deployment." );

		// Obtain the target server URL and database names.
		String serverName = (String)getArgumentData( 0 );
		String database = (String)getArgumentData( 1 );
		
		// Server and database are required. The WAR file is optional, because it can be taken from
		// the deployment plan.
		if( serverName == null || database == null ) throw new AgoUsageException(resourceManager, WARResources.ERR_WAR_DEPLOY_ARGS);
		
		URL url = null;
		try
		{
			URL urlServer = new URL( serverName + "/" );
			url = new URL( urlServer, database + "/" );
		} catch ( MalformedURLException e )
		{
			if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) )
			{
				printLine( e.toString() );
				e.printStackTrace();
			}
			throw new AgoUsageException(e,resourceManager, WARResources.ERR_WAR_DEPLOY_ARGS);
		}

		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) printLine( "Deploying to URL " + url );

		// filename of the WAR to be deployed
		File warFile = (File)getArgumentData(2);
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) printLine( "The filename of the WAR to be deployed is " + warFile );

		// filename of the deployment plan jar
		if (warFile != null && !warFile.exists()) throw new AgoUsageException(resourceManager, WARResources.ERR_WAR_FILE_NOT_FOUND);
		File dpFile = (File)getArgumentData( "f" );
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG))
		{
			if (dpFile==null)
				printLine( "The deployment plan is in WAR jar." );
			else
				printLine( "The deployment plan filename is " + dpFile );
		}

		// With no WAR argument, the name is read from the plan's warJar/warJarName element. A null
		// child or a null name makes a later call throw, and any such exception or parse failure
		// is reported as ERR_WAR_FILE_NOT_FOUND.
		if (warFile==null)
		{
			try
			{
				// The x switch turns off XML validation here, just as it sets skipXMLValidation on
				// the deploy info below.
				Document docDP = DeployUtil.parseXMLFile( dpFile, ! hasSwitch("x") );
				Element elroot = docDP.getRootElement();
				elroot = elroot.getChild("warJar");
				String warJarName=elroot.getChildTextTrim("warJarName");
				warFile = new File(warJarName);
			}
			catch ( Exception e)
			{
				throw new AgoUsageException(resourceManager, WARResources.ERR_WAR_FILE_NOT_FOUND);
			}
		}

		// filename of the alternate deployment descriptor
		File altDDFile = (File)getArgumentData( "a" );
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG)) printLine( "The alternate deployment plan filename is " + altDDFile );


		AgoSilverServerDeploymentTarget target = new AgoSilverServerDeploymentTarget( url.toString() );
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) ) printLine( "Deployment target is " + target );


		AgoWARDeployInfo deployInfo =
			new AgoWARDeployInfo	// target, warFile, dpFile, altDDFile, userClasspath, verboseLevel, overwriteDeployment, skipXMLValidation
								(
									target,
									warFile,
									dpFile,
									altDDFile,
									(String)getArgumentData( "c" ),
									m_verboseLevel,
									hasSwitch( "o" ),
									hasSwitch( "x" )
								);
		if( deployDebug(AgiDeployInfo.VERBOSE_DEBUG) ) printLine( "Deploy info is " + deployInfo );

		// Get saveTempLocalCharset switch
		deployInfo.setSaveTempLocalCharset( hasSwitch( "t" ) );

		// Set "ignore errors" switch
		deployInfo.setIgnoreErrors( hasSwitch( "i" ) );
		
		// A null parent deployer is passed, so this deployer runs on its own with the processor's
		// display.
		AgoWARDeployer deployer =
			new AgoWARDeployer
			(
				m_display,
				null
			);

		// doingDeploy is true only while deploy() runs, so the finally block calls cleanup only
		// when deploy itself threw. A failure in an earlier step skips cleanup, and so does a
		// successful deploy.
		boolean doingDeploy = false;
		try
		{
			// The first step that throws ends the chain, and the remaining steps never run.
			deployer.init( deployInfo );
			deployer.validate();
			deployer.resolve( null, null );
			deployer.codegen();
			deployer.compile();
			deployer.createDeploymentObjects();
			doingDeploy = true;
			deployer.deploy();
			doingDeploy = false;
			printLine( "Deployment completed successfully." );
		}
		catch ( AgoDeploymentException ex)
		{
			// Only deployment exceptions print their message. Other exceptions print nothing
			// unless the verbose level reaches VERBOSE_HIGH, and both kinds return -1.
			printLine( ex.toString() );
			if( deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
				ex.printStackTrace();
			returnVal = -1;
		}
		catch ( Exception ex)
		{
			if( deployDebug( AgiDeployInfo.VERBOSE_HIGH ))
				ex.printStackTrace();
			returnVal = -1;
		}
		finally
		{
			if ( doingDeploy ) deployer.cleanup();
		}

        // Returns 0 on success and -1 when a deployer step failed; usage errors are thrown rather
        // than returned.
        return returnVal;
    }

    /* (non-Javadoc)
     * @see com.syrorio.des.cmd.AgoProcessor#printUsage(java.io.PrintStream)
     */
    public void printUsage(PrintStream out)
    {
        out.println( resourceManager.buildMessage( WARResources.STR_WAR_DEPLOY_USAGE, "DeployWAR", null ) );
    }

}
