/*
 * Implements the undeploy command. getArguments declares three positional values (server URL,
 * database, application name) plus a verbosity level and switches. go checks them, connects to the
 * server and calls undeploy, which asks the deployment target what kind of archive the name refers
 * to and runs the matching undeployer. The result, 0 for success and 1 for a deployment failure,
 * is reported through m_display and returned.
 */
package com.syrorio.srvtools.cmd;

import com.syrorio.des.cmd.AgoArgument;
import com.syrorio.des.cmd.AgoProcessor;
import com.syrorio.des.cmd.AgoUsageException;
import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgRuntime;
import com.syrorio.srvtools.deploy.AgiDeployer;
import com.syrorio.srvtools.deploy.AgoDeploymentException;
import com.syrorio.srvtools.deploy.AgoSilverServerDeploymentTarget;
import com.syrorio.srvtools.deploy.AgoUndeployInfo;
import com.syrorio.srvtools.deploy.car.AgoCARUndeployer;
import com.syrorio.srvtools.deploy.ear.AgoEARUndeployer;
import com.syrorio.srvtools.deploy.ejb.AgoEJBUndeployer;
import com.syrorio.srvtools.deploy.rar.AgoRARUndeployer;
import com.syrorio.srvtools.deploy.war.AgoWARUndeployer;

import java.io.PrintStream;
import java.net.URL;

class 
PvUndeploy
extends 
AgoProcessor
{	
// --------------------------------------------------------------------------
// Instance variables.
// --------------------------------------------------------------------------

	private int     m_verboseLevel;
	private boolean m_continueOnError = false;

// --------------------------------------------------------------------------
// Command line parsing.
// --------------------------------------------------------------------------

	public 
	AgoArgument[] 
	getArguments()
	{
		// go reads positions 0 to 2 as server, database and application name; "v" carries an
		// integer verbosity and "i" is read as a switch.
		AgoArgument[] args = { new AgoArgument(  0, AgoArgument.TYPE_SERVER )
							 , new AgoArgument(  1, AgoArgument.TYPE_STRING )
							 , new AgoArgument(  2, AgoArgument.TYPE_STRING )
							 , new AgoArgument(  "v", AgoArgument.TYPE_INTEGER )
							 , new AgoArgument(  "?" )
							 , new AgoArgument(  "i" )
							 };
	
		return args;
	}
	
	public 
	String 
	getCommandDescription()
	{
		return CmdResources.getIC().getString(CmdResources.UNDEPLOY_DESCRIPTION);
	}
	
// --------------------------------------------------------------------------
// Command execution.
// --------------------------------------------------------------------------

	public int 
	go( AgoArgument[] args ) 
	throws Exception
	{
		// Stores the arguments before the getArgumentData and hasSwitch calls below read them.
		super.setArguments( args ) ;

		String server = (String)getArgumentData( 0 );
		if ( server == null )
			throw new AgoUsageException( CmdResources.getIC(), CmdResources.ERR_NO_SERVER );

		String database = (String)getArgumentData( 1 );
		if ( database == null )
			throw new AgoUsageException( CmdResources.getIC(), CmdResources.ERR_NO_DATABASE );

		String appName = (String)getArgumentData( 2 );
		if ( appName == null )
			throw new AgoUsageException( CmdResources.getIC(), CmdResources.ERR_NO_ARCHIVE );

		Integer verboseLevelInteger = (Integer)getArgumentData( "v" );
		// Verbosity defaults to 0 when "v" is not given; it is passed on to the undeployer and
		// decides whether deployment failures print a stack trace.
		m_verboseLevel = ( verboseLevelInteger == null ) ? 0 
														 : verboseLevelInteger.intValue();

		m_continueOnError = hasSwitch( "i" );

		URL m_serverURL = new URL ( server );
		// Connects the runtime to the server before undeploy builds its deployment target.
		AgRuntime.connect( m_serverURL );  

		int result = 0;
		result = undeploy( server, database, appName );

		if ( result == 0 )
			m_display.displayMessage( CmdResources.getString( CmdResources.STR_DONE ) );
		else
			m_display.displayMessage( CmdResources.getString( CmdResources.ERR_UNDEPLOYING ));

		return result;
	}

	public void 
	printUsage( PrintStream out )
	{
		out.println( CmdResources.getIC().buildMessage( CmdResources.UNDEPLOY_USAGE, 
												 		AgoUndeploy.UNDEPLOY, 
												 		null ));
	}

// --------------------------------------------------------------------------

	private int 
	undeploy( String server, String database, String appName ) 
	throws Exception
	{
		try
		{
			AgoSilverServerDeploymentTarget target = 
				new AgoSilverServerDeploymentTarget( server + "/" + database );

			// The deployed object is looked up under the jar objects path followed by the
			// application name.
			int type = target.getDeployedObjectType( AGC.getJarObjectsPath() + appName );

			AgoUndeployInfo undeployInfo = new AgoUndeployInfo( target, 
																appName, 
																m_verboseLevel, 
																false );

			AgiDeployer undeployer = null;
	
			// Archive types: 1 = CAR, 2 = EJB, 3 = WAR, 4 = RAR, 5 = EAR.
			if ( type == 3 )
			{
				undeployer = new AgoWARUndeployer( m_display, null );
			}
			else if ( type == 1 )
			{
				undeployer = new AgoCARUndeployer( m_display, null );
			}
			else if ( type == 2 )
			{
				undeployer = new AgoEJBUndeployer( m_display, null );
			}
			else if ( type == 4 )
			{
				undeployer = new AgoRARUndeployer( m_display, null );
			}
			else if ( type == 5 )
			{
				undeployer = new AgoEARUndeployer( m_display );
			}
			else
				throw new AgoUsageException( CmdResources.getIC(), CmdResources.UNKNOWN_ARCHIVE );

			// Reaching here means the type was 1 to 5; the undeployer gets the target, name and
			// verbosity through init before undeploy runs.
			undeployer.init( undeployInfo );
			undeployer.undeploy();

			return 0;
		}
		catch ( AgoDeploymentException ex )
		{
			// Only AgoDeploymentException is turned into result 1, after printing its stack trace
			// when verbosity is above 0; exceptions not of that type propagate to go.
			if ( m_verboseLevel > 0 )
				ex.printStackTrace();

			return 1;
		}
	}

// --------------------------------------------------------------------------

}
